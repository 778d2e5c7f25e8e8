package com.bratebex.listen.model;

/**
 * One language of the languages feed. strings holds one text per LanguageStrings field, keyed by
 * the field name.
 */
public class Language {
    public String code;
    public LanguageStrings strings;
}
