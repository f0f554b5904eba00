/*
 * Turns a language code into a readable name through Locale, taking underscores as hyphens.
 */
package com.dalvifen.dictbox.model;

import java.util.Locale;

/**
 * A language tag ("en", "en-US", "zh_TW") with its display name in the device language.
 */
public class LanguageInfo {
    public String name;

    public LanguageInfo(String code) {
        this.name = Locale.forLanguageTag(code.replace('_', '-')).getDisplayName();
        // When Locale gives no display name, the raw code is kept as the name.
        if (this.name.length() == 0) {
            this.name = code;
        }
    }
}
