/*
 * Holds one saved word with its notes, languages, translation, meaning, look-up count and creation
 * time, and exposes it through the WordItem interface. The Gson annotations map the public fields
 * to hyphenated JSON keys, while toJsonMap builds a smaller map by hand. Entries sort by word text
 * alone, but equality also compares source and destination languages, and the hash uses the word
 * only so equal entries still share a hash.
 */
package com.dalvifen.dictbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WordEntry implements WordItem,Comparable {
    @Override
    public int compareTo(Object arg0) {
        // Ordering uses case-sensitive String.compareTo on the word, so "Zebra" sorts before
        // "apple"; a non-WordEntry argument throws ClassCastException.
        return compareByWord((WordEntry) arg0);
    }
    
    @Expose
    @SerializedName("word")
    public String word;
    
    @Expose
    @SerializedName("count")
    public int count = 1;
    
    @Expose
    @SerializedName("creation-date")
    public String creationDate;
    @Expose
    @SerializedName("creation-date-ext")
    public String creationDateExt;
    @Expose
    @SerializedName("notes")
    public String notes;
    @Expose
    @SerializedName("source-lang")
    public String sourceLang;
    @Expose
    @SerializedName("dest-lang")
    public String destLang;
    @Expose
    @SerializedName("bing-trans")
    public String bingTranslation;
    @Expose
    @SerializedName("meaning")
    public String meaning;

    private boolean selected = false;

    public boolean flagged = false;
    
    public WordEntry(String word) {
        super();
        this.word = word;
        // Both stamps come from one Date so they agree to the second; the Ext form adds
        // milliseconds, and getTimestamp prefers it.
        java.util.Date d = new java.util.Date();
        this.creationDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(d);
        this.creationDateExt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(d);
    }
    /**
     * Covers only word, count and creation date, plus notes when non-empty; languages, translation
     * and meaning are left out.
     */
    public Map toJsonMap() {
        Map entry = new HashMap();
        entry.put("word", word);
        entry.put("count", count);
        entry.put("creation-date", creationDate);
        if (notes!=null && notes.length()>0)
            entry.put("notes", notes);
        return entry;
    }
    
    /**
     * Reads the second-precision creationDate format and returns null when the text does not
     * match. DateFormat.parse(String) ignores trailing text, so a creationDateExt string also
     * parses, dropping its milliseconds.
     */
    public static Date parseCreationDate(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date=null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException ex) {
            return null;
        }
        return date;
    }

    public int compareByWord(WordEntry w2) {
        return this.word.compareTo(w2.word);
    }

    @Override
    public String toString() {
        return "(word: " + word + " | date: " + creationDate + ")";
    }

	@Override
	public boolean equals(Object e) {
			WordEntry b= (WordEntry)e;
	    // The getters map null languages to "", so an entry with no languages equals one with
	    // empty ones.
	    return (b.word.equals(this.word)) && (b.getSourceLang().equals(this.getSourceLang())) && (b.getDestLang().equals(this.getDestLang()));
	}
	
	@Override
	public int hashCode() {
	    // Hashing the word alone stays consistent with equals, since equal entries have equal
	    // words.
	    return this.word.hashCode();
	}

    @Override
    public String getWord() {
        return this.word;
    }

    @Override
    public int getCount() {
        return count;
    }
    
    @Override
    public String getTimestamp() {
        // Prefers the millisecond stamp, then the second-precision one, then "".
        if (this.creationDateExt!=null && !this.creationDateExt.equals(""))
            return this.creationDateExt;
        else if (this.creationDate!=null)
            return this.creationDate;
        else
            return "";
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    @Override
    public String getNotes() {
        if (notes!=null && !notes.equals(""))
            return notes;
        else return "";
    }

    public String getDisplayNotes() {
        if (getNotes().equals("")) return "";
        else {
            // e.g. notes "a\nb" become a tab followed by "a<br/>b".
            String wrapped=notes.replace("\n", "<br/>");
            return "\t" + wrapped;
        }
    }

    @Override
    public String getSourceLang() {
        if (sourceLang==null)
            return "";
        return sourceLang;
    }
    @Override
    public String getDestLang() {
        if (destLang==null)
            return "";
        return destLang;
    }

    @Override
    public String getMeaning() {
        if (meaning==null)
            return "";
        return meaning;
    }

    @Override
    public String getDisplayText() {
        // Non-empty notes win over the meaning; an empty meaning is returned as it is.
        if (notes !=null && notes.length()>0)
            return notes;
        if (meaning != null)
            return meaning;
        return "";
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public String getExtra() {
        return null;
    }

    @Override
    public int getSortOrder() {
        return 0;
    }


}
