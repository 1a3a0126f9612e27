/*
 * Collects app-wide settings in one object: preference keys, package and scheme names, page URLs,
 * validation patterns, activity request codes, HTTP and pagination header names, and network,
 * image and download limits. Most entries are compile-time constants. The localized messages,
 * transition names and server name need resources or build configuration, so they are lateinit
 * vars that init fills. init has to run before any of them is read, because reading a lateinit var
 * that was never assigned throws UninitializedPropertyAccessException.
 */
package com.mellatro.academia.params

import android.app.Application
import android.net.Uri
import com.mellatro.academia.BuildConfig
import com.mellatro.academia.R
import java.util.Locale

object Constants {
    const val KEY_TWITTER_TOKEN = "key_twitter_token"
    const val KEY_TWITTER_SECRET = "key_twitter_secret"
    const val KEY_FB_TOKEN = "key_fb_token"
    const val ACADEMIA_PACKAGE_NAME = "com.mellatro.academia"
    const val MELLATRO_PACKAGE_NAME = "com.mellatro"
    const val TWITTER_PACKAGE_NAME = "com.twitter.android"
    const val ACADEMIA_SCHEME_NAME = "np-academia"
    const val SSO_CLASS_NAME = "com.twitter.android.SingleSignOnActivity"
    private const val SIMULATOR_LOCALHOST = "10.0.2.2"

    const val HELP_CENTER_URL = "https://helpdesk.example/hc/ja"
    const val FORGET_PASSWORD_URL = "https://portal.example/forgotpassword"
    const val TERM_OF_SERVICE_URL = "https://portal.example/policy/user-agreement-ja/"
    const val PERSONAL_PROTECTION_POLICY_URL = "https://portal.example/policy/privacy-policy-ja/"
    const val SPECIFIED_COMMERCIAL_URL = "https://portal.example/policy/legal-information-ja/index.html"
    const val REPORT_URL = "https://helpdesk.example/hc/ja/requests/new"
    const val EMAIL_REGEX = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}"
    /**
     * Anchored, 8 to 20 characters long, with lookaheads that demand at least one letter and one
     * digit. The allowed set is letters, digits and four ASCII symbol ranges, which together cover
     * every printable ASCII character except space. "abc12345" passes, "abcdefgh" fails for lack
     * of a digit, and "abc 1234" fails on the space.
     */
    const val PASSWORD_REGEX = "^(?=.*?[a-zA-Z])(?=.*?[0-9])[a-zA-Z0-9!-/:-@\\[-`\\{-~]{8,20}\$"

    const val NOTIFICATION_CHANNEL_ID = "academia_ch_01"
    const val NOTIFICATION_MODEL_KEY = "notification-model-key"

    const val KEY_PARCEL = "value"

    /**
     * Every request code here has a different value, including the SSO one, so a result callback
     * can tell which launch returned.
     */
    const val REQUEST_CODE_APPLICATION = 1
    const val REQUEST_CODE_SETTING = 4
    const val REQUEST_CODE_PROFILE = 5
    const val REQUEST_CODE_TWITTER_COOPERATION = 6
    const val REQUEST_CODE_FB_COOPERATION = 7
    const val REQUEST_CODE_MOOC_PLAYER = 8
    const val REQUEST_CODE_TWITTER_SSO = 1020

    const val USER_AGENT_HEADER = "User-Agent"
    const val ACCEPT_HEADER = "Accept"
    const val ACCEPT_CHARSET_HEADER = "Accept-Charset"
    const val ACCEPT_LANGUAGE_HEADER = "Accept-Language"
    const val ACCEPT_ENCODING_HEADER = "Accept-Encoding"
    const val COOKIE_HEADER = "Cookie"
    const val SET_COOKIE_HEADER = "Set-Cookie"
    const val COOKIE_XSRF_TOKEN = "XSRF-TOKEN"
    const val CSRF_HEADER = "X-XSRF-TOKEN"
    const val MELLATRO_CREDENTIAL = "X-MellaTro-Credential"
    const val MELLATRO_VERSION_HEADER = "X-MellaTro-Version"
    const val ACADEMIA_BUILD_VERSION_HEADER = "X-Academia-Build-Version"
    const val AUTHORIZATION_HEADER = "Authorization"
    const val CONTENT_ENCODING_HEADER = "Content-Encoding"
    const val CONTENT_LENGTH_HEADER = "Content-Length"
    const val CONTENT_TYPE_HEADER = "Content-Type"
    const val X_APP_HASH_HEADER = "X-App-Hash"

    /**
     * Unlike the name-only header constants above, these hold a complete "Name: value" header
     * line.
     */
    const val NP_API_VERSION_TWO = "X-API-Version: 2"
    const val JSON_CONTENT_TYPE = "Content-Type: application/json"
    const val IMAGE_CONTENT_TYPE = "Content-Type: image/jpeg"

    // APIホストの先頭ラベルから導出するサーバ名。シミュレータの場合は"localhost"。
    lateinit var SERVER_NAME: String
    /**
     * Filled from string resources by init, so the text follows the locale that was active when
     * init ran and is not refreshed afterwards.
     */
    lateinit var PROFILE_NOT_SET: String
    lateinit var COMMON_NETWORK_ERROR: String
    lateinit var UNAUTHORIZED_ERROR: String

    // transitions
    lateinit var TRANSITION_TOOLBAR: String
    lateinit var TRANSITION_USER_ICON: String
    lateinit var TRANSITION_LEFT_BUTTON: String
    lateinit var TRANSITION_THUMBNAIL: String
    lateinit var TRANSITION_TITLE: String
    lateinit var TRANSITION_DATE: String
    lateinit var TRANSITION_SHADOW: String

    const val NETWORK_TIMEOUT = 15L
    const val NETWORK_RETRY_COUNT = 3
    const val EVENT_APPLICATION_RATE_BORDER = 0.75
    const val KEYBOARD_HEIGHT_DIFF = 400
    const val PAGE_REQUEST_LIMIT = 18
    const val PROFILE_COVER_WIDTH = 750
    const val PROFILE_COVER_HEIGHT = 272
    const val PROFILE_ICON_WIDTH = 512
    const val PROFILE_ICON_HEIGHT = 512
    const val TWITTER_SIGNATURE = "3082025d308201c6a00302010202044bd76cce300d06092a864886f70d01010505003073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e6420526563686973301e170d3130303432373233303133345a170d3438303832353233303133345a3073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e642052656368697330819f300d06092a864886f70d010101050003818d003081890281810086233c2e51c62232d49cc932e470713d63a6a1106b38f9e442e01bc79ca4f95c72b2cb3f1369ef7dea6036bff7c4b2828cb3787e7657ad83986751ced5b131fcc6f413efb7334e32ed9787f9e9a249ae108fa66009ac7a7932c25d37e1e07d4f9f66aa494c270dbac87d261c9668d321c2fba4ef2800e46671a597ff2eac5d7f0203010001300d06092a864886f70d0101050500038181003e1f01cb6ea8be8d2cecef5cd2a64c97ba8728aa5f08f8275d00508d64d139b6a72c5716b40a040df0eeeda04de9361107e123ee8d3dc05e70c8a355f46dbadf1235443b0b214c57211afd4edd147451c443d49498d2a7ff27e45a99c39b9e47429a1dae843ba233bf8ca81296dbe1dc5c5434514d995b0279246809392a219b"

    const val KEY_DISCRIMINATOR = "discriminator"
    const val UPGRADE_GUIDE_URL = "https://portal.example/academia/upgrade"

    const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"
    const val DOWNLOAD_ACTION_FILE = "actions"
    const val DOWNLOAD_SERVICE_EXTRA_NETWORK = "extra_network"
    const val DOWNLOAD_MOVIE_TTL = 2
    const val LIVE_CLOSE_URL = "https://static.portal.example/academia/app/video/live/end.png"
    const val MAX_SIMULTANEOUS_DOWNLOADS = 2
    const val PROGRESS_MONITOR_PERIOD = 500L // 0.5秒に1回進捗チェック
    const val ACADEMIA_DEFAULT_FONT = "fonts/NotoSansCJKjp-Regular.ttf"
    const val VIDEO_DECRYPTION_SHEME = "academia-video://decryptkey"

    // Header for Pagination
    const val PAGINATION_LINK_HEADER = "link"
    const val PAGINATION_FIRST_HEADER = "x-page-first"
    const val PAGINATION_LAST_HEADER = "x-page-last"
    const val PAGINATION_PREV_HEADER = "x-page-prev"
    const val PAGINATION_NEXT_HEADER = "x-page-next"
    const val PAGINATION_CURSOR_NEXT_HEADER = "x-cursor-next"
    const val PAGINATION_TOTAL_HEADER = "x-total-count"

    // Notification
    const val SUMMARY_NOTIFICATION_ID = 0

    // initialize values which depends on context
    fun init(application: Application) {
        // Every lateinit var in this object is assigned in this function, so one call is enough
        // before any read; a later call just reassigns them from the current resources.
        PROFILE_NOT_SET = application.getString(R.string.profile_not_set)
        COMMON_NETWORK_ERROR = application.getString(R.string.common_network_error)
        UNAUTHORIZED_ERROR = application.getString(R.string.unauthorized_error)
        TRANSITION_THUMBNAIL = application.getString(R.string.transition_thumbnail)
        TRANSITION_TITLE = application.getString(R.string.transition_title)
        TRANSITION_DATE = application.getString(R.string.transition_date)
        TRANSITION_SHADOW = application.getString(R.string.transition_shadow)
        TRANSITION_TOOLBAR = application.getString(R.string.transition_toolbar)
        TRANSITION_USER_ICON = application.getString(R.string.transition_user_icon)
        TRANSITION_LEFT_BUTTON = application.getString(R.string.transition_left_button)

        // Takes the host of the build-configured API path and turns it into a short upper-case
        // label. The emulator address becomes "localhost", a path with no host gives "UNKNOWN",
        // and any other host is reduced from its first dot-separated label.
        SERVER_NAME = Uri.parse(BuildConfig.ACADEMIAPICKS_API_PATH).let { uri ->
            uri.host?.let {
                // Example: a first label "academia-api-stg" loses "academia-api" to leave "-stg",
                // then loses the hyphen to leave "stg", then is uppercased to "STG". The prefix
                // has to be removed before the hyphens, or it would no longer match. Locale.US
                // keeps the uppercasing independent of the device language.
                when (it) {
                    SIMULATOR_LOCALHOST -> "localhost"
                    else -> it.split(".").first()
                            .replace("academia-api", "")
                            .replace("-", "")
                            .toUpperCase(Locale.US)
                }
            } ?: "UNKNOWN"
        }
    }
}
