/*
 * Parses a JSON stream into a Languages object with Gson and reports the outcome to observers,
 * passing the Languages on success or the JsonSyntaxException on malformed input.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LanguagesFeed extends Feed {

    private Gson gson;

    public Languages languages;

    @Override
    public void parseData(final InputStream instream) {

        gson = new Gson();

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(instream));
            languages = gson.fromJson(bufferedReader, Languages.class);
        } catch (JsonSyntaxException e) {
            // setChanged must precede notifyObservers, or Observable sends nothing; because
            // fromJson threw, languages keeps its previous value.
            setChanged();
            notifyObservers(e);
            return;
        }

        gson = null;

        setChanged();
        notifyObservers(languages);
    }

    /**
     * Returns null until a parse has produced a non-null Languages.
     */
    public Language getLanguage(String languageCode) {
        if (languages == null)
            return null;

        return languages.getLanguage(languageCode);
    }

}
