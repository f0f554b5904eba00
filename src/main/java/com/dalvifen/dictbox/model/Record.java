/*
 * Holds one word entry with its meaning, an integer type, an id and extra text; the four-argument
 * constructor sets extra to an empty string, and both constructors overwrite the -1 id default.
 */
package com.dalvifen.dictbox.model;

public class Record {
	public String word;
	public String meaning;
	public int type;
    public String extra;
    public int id = -1;

	public Record(int id, int type, String word, String meaning) {
		this.word = word;
		this.meaning = meaning;
		this.type = type;
        this.id = id;
        this.extra = "";
	}

    public Record(int id, int type, String word, String meaning, String extra) {
        this.word = word;
        this.meaning = meaning;
        this.type = type;
        this.id = id;
        this.extra = extra;
    }
}
