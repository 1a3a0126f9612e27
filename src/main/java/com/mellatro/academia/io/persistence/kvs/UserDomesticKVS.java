/*
 * Holds per-device user data as typed keyed entries through the inherited PrefsSchema calls:
 * identifiers and session strings, boolean flags, int settings, a role, a long uid and a cache
 * key. get(Context) hands out one lazily built shared instance using the same double-checked
 * locking as ApplicationGlobalKVS, while the constructors make independent objects. Each value has
 * two getters, a set and a put writer that behave identically, a has check and a remove. The
 * no-argument getter falls back to a fixed default that differs from key to key. Some stored key
 * strings differ from the method names, so a key must keep its exact spelling for earlier values
 * to be read back.
 */
package com.mellatro.academia.io.persistence.kvs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrera.android.kvs.PrefsSchema;

/**
 * キーバリューストアSharedPreferencesの実装クラス
 * 機種依存ユーザデータのIO責務を集約すること
 */
public final class UserDomesticKVS extends PrefsSchema {
    /**
     * Passed to init by the Context constructor; ApplicationGlobalKVS uses "app_global".
     */
    public static final String TABLE_NAME = "user_domestic";

    public UserDomesticKVS(final Context context) {
        init(context, TABLE_NAME);
    }

    /**
     * Wraps a supplied SharedPreferences and skips TABLE_NAME; an instance made here is never the
     * one get returns.
     */
    public UserDomesticKVS(final SharedPreferences prefs) {
        init(prefs);
    }

    /**
     * volatile lets the unlocked read in get see a completely constructed instance.
     */
    private static volatile UserDomesticKVS singleton = null;

    /**
     * Only the context of the first, creating call is used; later calls return the existing
     * instance whatever context they pass.
     */
    public static UserDomesticKVS get(final Context context) {
        if (singleton != null) {
            return singleton;
        }
        // Rechecks under the lock so two threads that both saw null build only one instance.
        synchronized (UserDomesticKVS.class) {
            if (singleton == null) {
                singleton = new UserDomesticKVS(context);
            }
            return singleton;
        }
    }


    /**
     * An absent uuid reads as the empty string, the same as a stored empty string; hasUuid
     * separates the two.
     */
    public String getUuid() {
        return getString("uuid", "");
    }

    public void setUuid(final String uuid) {
        putString("uuid", uuid);
    }

    public void putUuid(final String uuid) {
        putString("uuid", uuid);
    }

    public String getUuid(final String defaultUuid) {
        return getString("uuid", defaultUuid);
    }

    public boolean hasUuid() {
        return has("uuid");
    }

    public void removeUuid() {
        remove("uuid");
    }

    /**
     * Like every no-argument string getter in this class, this returns the empty string when the
     * key is absent.
     */
    public String getToken() {
        return getString("token", "");
    }

    /**
     * setToken and putToken are interchangeable; both write "token".
     */
    public void setToken(final String token) {
        putString("token", token);
    }

    public void putToken(final String token) {
        putString("token", token);
    }

    public String getToken(final String defaultToken) {
        return getString("token", defaultToken);
    }

    public boolean hasToken() {
        return has("token");
    }

    public void removeToken() {
        remove("token");
    }

    /**
     * Stored under the plain key "credential", read back with an empty-string fallback.
     */
    public String getCredential() {
        return getString("credential", "");
    }

    public void setCredential(final String credential) {
        putString("credential", credential);
    }

    public void putCredential(final String credential) {
        putString("credential", credential);
    }

    public String getCredential(final String defaultCredential) {
        return getString("credential", defaultCredential);
    }

    public boolean hasCredential() {
        return has("credential");
    }

    public void removeCredential() {
        remove("credential");
    }

    /**
     * The key is "npSession", spelled exactly as in the method names.
     */
    public String getNpSession() {
        return getString("npSession", "");
    }

    public void setNpSession(final String npSession) {
        putString("npSession", npSession);
    }

    public void putNpSession(final String npSession) {
        putString("npSession", npSession);
    }

    public String getNpSession(final String defaultNpSession) {
        return getString("npSession", defaultNpSession);
    }

    public boolean hasNpSession() {
        return has("npSession");
    }

    public void removeNpSession() {
        remove("npSession");
    }

    /**
     * Stored under "needCSRFToken", not under a key matching the method name, and all six csrf
     * accessors use that same literal.
     */
    public String getCsrfToken() {
        return getString("needCSRFToken", "");
    }

    public void setCsrfToken(final String csrfToken) {
        putString("needCSRFToken", csrfToken);
    }

    public void putCsrfToken(final String csrfToken) {
        putString("needCSRFToken", csrfToken);
    }

    public String getCsrfToken(final String defaultCsrfToken) {
        return getString("needCSRFToken", defaultCsrfToken);
    }

    public boolean hasCsrfToken() {
        return has("needCSRFToken");
    }

    public void removeCsrfToken() {
        remove("needCSRFToken");
    }

    /**
     * The no-argument form below reads false when the key is absent, so the flag is on only after
     * true has been written.
     */
    public boolean getNeedToRefreshFCMToken(final boolean defaultNeedToRefreshFCMToken) {
        return getBoolean("needToRefreshFCMToken", defaultNeedToRefreshFCMToken);
    }

    public boolean getNeedToRefreshFCMToken() {
        return getBoolean("needToRefreshFCMToken", false);
    }

    public void setNeedToRefreshFCMToken(final boolean needToRefreshFCMToken) {
        putBoolean("needToRefreshFCMToken", needToRefreshFCMToken);
    }

    public void putNeedToRefreshFCMToken(final boolean needToRefreshFCMToken) {
        putBoolean("needToRefreshFCMToken", needToRefreshFCMToken);
    }

    public boolean hasNeedToRefreshFCMToken() {
        return has("needToRefreshFCMToken");
    }

    public void removeNeedToRefreshFCMToken() {
        remove("needToRefreshFCMToken");
    }

    /**
     * Missing means false, the same pattern as the other boolean flags except needDataClear.
     */
    public boolean getTwitterAuthentication(final boolean defaultTwitterAuthentication) {
        return getBoolean("twitterAuthentication", defaultTwitterAuthentication);
    }

    public boolean getTwitterAuthentication() {
        return getBoolean("twitterAuthentication", false);
    }

    public void setTwitterAuthentication(final boolean twitterAuthentication) {
        putBoolean("twitterAuthentication", twitterAuthentication);
    }

    public void putTwitterAuthentication(final boolean twitterAuthentication) {
        putBoolean("twitterAuthentication", twitterAuthentication);
    }

    public boolean hasTwitterAuthentication() {
        return has("twitterAuthentication");
    }

    public void removeTwitterAuthentication() {
        remove("twitterAuthentication");
    }

    /**
     * An empty store reads false, so an incomplete registration is reported only after true is
     * stored.
     */
    public boolean getIncompleteAccountRegister(final boolean defaultIncompleteAccountRegister) {
        return getBoolean("incompleteAccountRegister", defaultIncompleteAccountRegister);
    }

    public boolean getIncompleteAccountRegister() {
        return getBoolean("incompleteAccountRegister", false);
    }

    public void setIncompleteAccountRegister(final boolean incompleteAccountRegister) {
        putBoolean("incompleteAccountRegister", incompleteAccountRegister);
    }

    public void putIncompleteAccountRegister(final boolean incompleteAccountRegister) {
        putBoolean("incompleteAccountRegister", incompleteAccountRegister);
    }

    public boolean hasIncompleteAccountRegister() {
        return has("incompleteAccountRegister");
    }

    public void removeIncompleteAccountRegister() {
        remove("incompleteAccountRegister");
    }

    /**
     * Stored under "movieQuality"; getQuality() returns 0 when absent.
     */
    public int getQuality(final int defaultQuality) {
        return getInt("movieQuality", defaultQuality);
    }

    public int getQuality() {
        return getInt("movieQuality", 0);
    }

    public void setQuality(final int quality) {
        putInt("movieQuality", quality);
    }

    public void putQuality(final int quality) {
        putInt("movieQuality", quality);
    }

    public boolean hasQuality() {
        return has("movieQuality");
    }

    public void removeQuality() {
        remove("movieQuality");
    }

    public int getDownloadQuality(final int defaultDownloadQuality) {
        return getInt("downloadQuality", defaultDownloadQuality);
    }

    /**
     * Unlike the other int settings here, which default to 0, this one defaults to 2: a fresh
     * store reads 2 here but 0 from getQuality, getVideoAutoPlaySetting and getNetworkSetting.
     */
    public int getDownloadQuality() {
        return getInt("downloadQuality", 2);
    }

    public void setDownloadQuality(final int downloadQuality) {
        putInt("downloadQuality", downloadQuality);
    }

    public void putDownloadQuality(final int downloadQuality) {
        putInt("downloadQuality", downloadQuality);
    }

    public boolean hasDownloadQuality() {
        return has("downloadQuality");
    }

    public void removeDownloadQuality() {
        remove("downloadQuality");
    }

    /**
     * The caller's argument is returned only when "videoAutoPlaySetting" is absent; a stored value
     * always wins.
     */
    public int getVideoAutoPlaySetting(final int defaultVideoAutoPlaySetting) {
        return getInt("videoAutoPlaySetting", defaultVideoAutoPlaySetting);
    }

    public int getVideoAutoPlaySetting() {
        return getInt("videoAutoPlaySetting", 0);
    }

    public void setVideoAutoPlaySetting(final int videoAutoPlaySetting) {
        putInt("videoAutoPlaySetting", videoAutoPlaySetting);
    }

    public void putVideoAutoPlaySetting(final int videoAutoPlaySetting) {
        putInt("videoAutoPlaySetting", videoAutoPlaySetting);
    }

    public boolean hasVideoAutoPlaySetting() {
        return has("videoAutoPlaySetting");
    }

    public void removeVideoAutoPlaySetting() {
        remove("videoAutoPlaySetting");
    }

    /**
     * Same int pattern: getNetworkSetting() reads 0 when absent, matching what a stored 0 returns.
     */
    public int getNetworkSetting(final int defaultNetworkSetting) {
        return getInt("networkSetting", defaultNetworkSetting);
    }

    public int getNetworkSetting() {
        return getInt("networkSetting", 0);
    }

    public void setNetworkSetting(final int networkSetting) {
        putInt("networkSetting", networkSetting);
    }

    public void putNetworkSetting(final int networkSetting) {
        putInt("networkSetting", networkSetting);
    }

    public boolean hasNetworkSetting() {
        return has("networkSetting");
    }

    public void removeNetworkSetting() {
        remove("networkSetting");
    }

    /**
     * Missing reads false; the flag becomes true only once setShownProfileEditConfirm(true) or its
     * put twin runs.
     */
    public boolean getShownProfileEditConfirm(final boolean defaultShownProfileEditConfirm) {
        return getBoolean("shownProfileEditConfirm", defaultShownProfileEditConfirm);
    }

    public boolean getShownProfileEditConfirm() {
        return getBoolean("shownProfileEditConfirm", false);
    }

    public void setShownProfileEditConfirm(final boolean shownProfileEditConfirm) {
        putBoolean("shownProfileEditConfirm", shownProfileEditConfirm);
    }

    public void putShownProfileEditConfirm(final boolean shownProfileEditConfirm) {
        putBoolean("shownProfileEditConfirm", shownProfileEditConfirm);
    }

    public boolean hasShownProfileEditConfirm() {
        return has("shownProfileEditConfirm");
    }

    public void removeShownProfileEditConfirm() {
        remove("shownProfileEditConfirm");
    }

    // 0 ユーザーたち、1 アカウント連携後のユーザー
    public int getRole(final int defaultRole) {
        // The caller's default is returned when nothing is stored, so on an empty store getRole(0)
        // gives 0 while getRole() gives 2.
        return getInt("role", defaultRole);
    }

    // 0 ユーザーたち、1 アカウント連携後のユーザー
    public int getRole() {
        // A missing role reads as 2, the ordinal of UserRole.GUEST.
        return getInt("role", 2);
    }

    // 0 ユーザーたち、1 アカウント連携後のユーザー
    public void setRole(final int role) {
        putInt("role", role);
    }

    // 0 ユーザーたち、1 アカウント連携後のユーザー
    public void putRole(final int role) {
        // Writes the same "role" key as setRole; any int is accepted.
        putInt("role", role);
    }

    // 0 ユーザーたち、1 アカウント連携後のユーザー
    public boolean hasRole() {
        // The only way to learn whether the value from getRole() came from storage or from its
        // built-in default.
        return has("role");
    }

    // 0 ユーザーたち、1 アカウント連携後のユーザー
    public void removeRole() {
        remove("role");
    }

    // 0からスタートする内部ユーザid、ユーザ固有情報の分別用
    public long getUid(final long defaultUid) {
        // Stored as a long; when the key is absent the caller's default comes back.
        return getLong("uid", defaultUid);
    }

    // 0からスタートする内部ユーザid、ユーザ固有情報の分別用
    public long getUid() {
        // An absent uid reads as 0L, the same as a stored uid 0, so hasUid is needed to tell them
        // apart.
        return getLong("uid", 0L);
    }

    // 0からスタートする内部ユーザid、ユーザ固有情報の分別用
    public void setUid(final long uid) {
        putLong("uid", uid);
    }

    // 0からスタートする内部ユーザid、ユーザ固有情報の分別用
    public void putUid(final long uid) {
        putLong("uid", uid);
    }

    // 0からスタートする内部ユーザid、ユーザ固有情報の分別用
    public boolean hasUid() {
        return has("uid");
    }

    // 0からスタートする内部ユーザid、ユーザ固有情報の分別用
    public void removeUid() {
        remove("uid");
    }

    // ユーザに紐づくHttpキャッシュのイメージプレフィックスキー
    public String getCacheKey() {
        // An absent key reads as ""; use getCacheKey(String) to supply a different fallback.
        return getString("cacheKey", "");
    }

    // ユーザに紐づくHttpキャッシュのイメージプレフィックスキー
    public void setCacheKey(final String cacheKey) {
        putString("cacheKey", cacheKey);
    }

    // ユーザに紐づくHttpキャッシュのイメージプレフィックスキー
    public void putCacheKey(final String cacheKey) {
        putString("cacheKey", cacheKey);
    }

    // ユーザに紐づくHttpキャッシュのイメージプレフィックスキー
    public String getCacheKey(final String defaultCacheKey) {
        return getString("cacheKey", defaultCacheKey);
    }

    // ユーザに紐づくHttpキャッシュのイメージプレフィックスキー
    public boolean hasCacheKey() {
        return has("cacheKey");
    }

    // ユーザに紐づくHttpキャッシュのイメージプレフィックスキー
    public void removeCacheKey() {
        remove("cacheKey");
    }

    // ユーザのアカウントからデータ群をクリアするかどうかのフラグの保持
    public boolean getNeedDataClear(final boolean defaultNeedDataClear) {
        // With an explicit default the caller decides the empty-store answer, whereas
        // getNeedDataClear() reads true.
        return getBoolean("needDataClear", defaultNeedDataClear);
    }

    // ユーザのアカウントからデータ群をクリアするかどうかのフラグの保持
    public boolean getNeedDataClear() {
        // A missing flag reads as true, so a clear is requested until false is stored.
        return getBoolean("needDataClear", true);
    }

    // ユーザのアカウントからデータ群をクリアするかどうかのフラグの保持
    public void setNeedDataClear(final boolean needDataClear) {
        // Writing false is what stops getNeedDataClear() from reporting true; writing true keeps
        // it on.
        putBoolean("needDataClear", needDataClear);
    }

    // ユーザのアカウントからデータ群をクリアするかどうかのフラグの保持
    public void putNeedDataClear(final boolean needDataClear) {
        putBoolean("needDataClear", needDataClear);
    }

    // ユーザのアカウントからデータ群をクリアするかどうかのフラグの保持
    public boolean hasNeedDataClear() {
        // False on an empty store even though getNeedDataClear() then reads true.
        return has("needDataClear");
    }

    // ユーザのアカウントからデータ群をクリアするかどうかのフラグの保持
    public void removeNeedDataClear() {
        // After removal getNeedDataClear() reads true again and getNeedDataClear(false) reads
        // false.
        remove("needDataClear");
    }


}
