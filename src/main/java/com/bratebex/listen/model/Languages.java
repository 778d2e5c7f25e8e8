/*
 * Holds a list of Language entries and looks one up by its code.
 */
package com.bratebex.listen.model;

import java.util.ArrayList;

public class Languages {

    public ArrayList<Language> languages;

    /**
     * Compares codes case-insensitively and returns the first match in list order; a null code, a
     * null list or no match gives null, and null entries are skipped.
     */
    public Language getLanguage(String languageCode) {
        if (languageCode != null && languages != null) {
            for (Language language : languages) {
                if (language != null && language.code != null && language.code.equalsIgnoreCase(languageCode))
                    return language;
            }
        }
        return null;
    }
}
