/*
 * Stores app-wide values (a version code, a version name, a second version name under its own key,
 * and a display density) as typed keyed entries through the inherited PrefsSchema get, put, has
 * and remove calls. A single shared instance comes from get(Context), which builds it lazily under
 * a class lock, while calling either constructor directly yields a separate object. Each value has
 * two getters: the one taking an argument returns that argument when the key is absent, and the
 * no-argument one substitutes a fixed default. Because a stored value can equal the default, the
 * has method is what tells the two cases apart.
 */
package com.mellatro.academia.io.persistence.kvs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrera.android.kvs.PrefsSchema;

/**
 * キーバリューストアSharedPreferencesの実装クラス
 * 基本設定以外のデータIO責務を集約すること
 */
public final class ApplicationGlobalKVS extends PrefsSchema {
    /**
     * Name handed to init by the Context constructor; UserDomesticKVS passes "user_domestic"
     * instead.
     */
    public static final String TABLE_NAME = "app_global";

    public ApplicationGlobalKVS(final Context context) {
        init(context, TABLE_NAME);
    }

    /**
     * Wraps a supplied SharedPreferences without naming one, so TABLE_NAME is not used here, and
     * get(Context) never takes this path.
     */
    public ApplicationGlobalKVS(final SharedPreferences prefs) {
        init(prefs);
    }

    /**
     * Marked volatile so a thread that returns early in get, without taking the lock, still sees a
     * fully built instance once the field is non-null.
     */
    private static volatile ApplicationGlobalKVS singleton = null;

    /**
     * Only the context of the call that creates the instance is used; every later call returns the
     * stored object and ignores its argument.
     */
    public static ApplicationGlobalKVS get(final Context context) {
        if (singleton != null) {
            return singleton;
        }
        // The second null check under the lock stops two threads that both passed the first check
        // from building two instances.
        synchronized (ApplicationGlobalKVS.class) {
            if (singleton == null) {
                singleton = new ApplicationGlobalKVS(context);
            }
            return singleton;
        }
    }


    public int getVersionCode(final int defaultVersionCode) {
        return getInt("current_version_code", defaultVersionCode);
    }

    /**
     * Returns 0 both when nothing is stored and when 0 was stored, so call hasVersionCode to tell
     * them apart.
     */
    public int getVersionCode() {
        return getInt("current_version_code", 0);
    }

    /**
     * setVersionCode and putVersionCode write the same key in the same way.
     */
    public void setVersionCode(final int versionCode) {
        putInt("current_version_code", versionCode);
    }

    public void putVersionCode(final int versionCode) {
        putInt("current_version_code", versionCode);
    }

    public boolean hasVersionCode() {
        return has("current_version_code");
    }

    public void removeVersionCode() {
        remove("current_version_code");
    }

    /**
     * An absent name reads as the empty string.
     */
    public String getVersionName() {
        return getString("current_version_name", "");
    }

    public void setVersionName(final String version) {
        putString("current_version_name", version);
    }

    public void putVersionName(final String version) {
        putString("current_version_name", version);
    }

    public String getVersionName(final String defaultVersionName) {
        return getString("current_version_name", defaultVersionName);
    }

    public boolean hasVersionName() {
        return has("current_version_name");
    }

    public void removeVersionName() {
        remove("current_version_name");
    }

    /**
     * Kept under "pure_version_name", a key separate from "current_version_name", so writing one
     * never changes the other.
     */
    public String getPureVersionName() {
        return getString("pure_version_name", "");
    }

    public void setPureVersionName(final String version) {
        putString("pure_version_name", version);
    }

    public void putPureVersionName(final String version) {
        putString("pure_version_name", version);
    }

    public String getPureVersionName(final String defaultPureVersionName) {
        return getString("pure_version_name", defaultPureVersionName);
    }

    public boolean hasPureVersionName() {
        return has("pure_version_name");
    }

    public void removePureVersionName() {
        remove("pure_version_name");
    }

    /**
     * Stored as a float; the no-argument form below reads 0.0f when the key is absent.
     */
    public float getDensity(final float defaultDensity) {
        return getFloat("density", defaultDensity);
    }

    public float getDensity() {
        return getFloat("density", 0.0f);
    }

    public void setDensity(final float density) {
        putFloat("density", density);
    }

    public void putDensity(final float density) {
        putFloat("density", density);
    }

    public boolean hasDensity() {
        return has("density");
    }

    public void removeDensity() {
        remove("density");
    }


}
