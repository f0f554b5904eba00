/*
 * Base of the translators: a subclass sets type and implements translate, which returns nothing,
 * so results must come back some other way.
 */
package com.dalvifen.dictbox.model;

/**
 * A translation service: translates text between two language codes and reports to its listener.
 * type tells the kind of translator (1 the translation API, 2 the web page).
 */
public abstract class BaseTranslator {
    public int type;

    public abstract void translate(String text, String src, String dst);
}
