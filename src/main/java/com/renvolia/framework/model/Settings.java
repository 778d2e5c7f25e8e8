package com.renvolia.framework.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Persistent key/value settings in a named SharedPreferences file. Values are set and read in
 * memory; save() or saveAsync() writes them all.
 */
public class Settings {

    private SharedPreferences prefs;
    private final HashMap<String, Object> values = new HashMap<>();
    private final HashSet<String> deleted = new HashSet<>();

    public Settings() {
    }

    /**
     * Reads the store called name; values set before loading are replaced by it.
     */
    public void load(Context c, String name) {
        prefs = c.getSharedPreferences(name, Context.MODE_PRIVATE);
        values.clear();
        deleted.clear();
        values.putAll(prefs.getAll());
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * value is a String, Boolean, Integer or Long; anything else is kept as its toString().
     */
    public void set(String key, Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long) {
            values.put(key, value);
        } else {
            values.put(key, value.toString());
        }
    }

    public void delete(String key) {
        values.remove(key);
        deleted.add(key);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v != null ? v.toString() : null;
    }

    /**
     * false when missing.
     */
    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(getString(key));
    }

    /**
     * 0 when missing or not a number.
     */
    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object v = values.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v != null ? Long.parseLong(v.toString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Writes every value, waiting until they are on disk.
     */
    public void save() {
        if (prefs != null) editor().commit();
    }

    /**
     * Writes every value in the background.
     */
    public void saveAsync() {
        if (prefs != null) editor().apply();
    }

    private SharedPreferences.Editor editor() {
        // Keys this object never held stay: another Settings on the same store (a service's) may have written them.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : deleted) editor.remove(key);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) v);
            else if (v instanceof Integer) editor.putInt(entry.getKey(), (Integer) v);
            else if (v instanceof Long) editor.putLong(entry.getKey(), (Long) v);
            else editor.putString(entry.getKey(), (String) v);
        }
        return editor;
    }
}
