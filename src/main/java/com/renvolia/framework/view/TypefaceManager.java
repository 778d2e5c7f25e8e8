package com.renvolia.framework.view;

import android.content.Context;
import android.graphics.Typeface;

import com.renvolia.framework.utils.Log;

import java.util.HashMap;

/**
 * Font cache. Fonts are added from the assets folder and looked up by their asset file name.
 */
public class TypefaceManager {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * Loads assets/fileName once; a font that can't be read is logged and left out.
     */
    public static void addTypeface(Context c, String fileName) {
        if (typefaces.containsKey(fileName)) return;
        try {
            typefaces.put(fileName, Typeface.createFromAsset(c.getAssets(), fileName));
        } catch (RuntimeException e) {
            Log.e("TypefaceManager: can't load " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * The font added under this name, or Typeface.DEFAULT when it was never added.
     */
    public static Typeface getTypeface(String fileName) {
        Typeface tf = typefaces.get(fileName);
        return tf != null ? tf : Typeface.DEFAULT;
    }
}
