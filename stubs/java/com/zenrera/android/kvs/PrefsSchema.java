// Stand-in for PrefsSchema (com.zenrera.android.kvs, not served): the typed SharedPreferences base of the app's KVS classes.
package com.zenrera.android.kvs;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsSchema {

    private SharedPreferences prefs;

    protected void init(Context context, String tableName) {
        prefs = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
    }

    protected void init(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    protected String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    protected void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    protected int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    protected void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    protected long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    protected void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    protected void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    protected float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    protected void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    protected boolean has(String key) {
        return prefs.contains(key);
    }

    protected void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
