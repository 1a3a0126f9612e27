/*
 * Lists screen constants grouped into login, home, settings, event and professor sections, with
 * UPGRADE after all of them.
 */
package com.mellatro.academia.util.tracking.log.param

enum class Display {
    /** ログイン・携帯登録 */
    HOME,
    NP_USER_CONNECT,
    MAIL_LOGIN,

    /** ホーム */
    FEED,
    NOTICE,
    PROFILE,
    MYCODE,
    SCAN_MYCODE,
    CONNECT_LIST,
    PARTICIPATED_EVENTS,

    /** 設定関連 */
    SETTINGS,
    HELP_CENTER,
    SETTINGS_PUSH,
    SETTINGS_TERMS,
    SETTINGS_PRIVACY,
    SETTINGS_LEGAL,

    /** イベント関連 */
    EVENT,
    DISCUSSION_PARTICIPATE_ALERT,
    DISCUSSIONS,
    OWNER_EVENTS,
    PLAN_EVENTS,
    SCHEDULE_EVENTS,
    PAST_EVENTS,
    DISCUSSION,
    LIVE,
    ON_DEMAND,
    ON_DEMAND_LIST,
    LIBRARY,
    EVENT_RESERVATION,
    EVENT_RESERVATION_CONFIRMATION,
    EVENT_RESERVATION_COMPLETE,
    CONNECT_COMPLETE,


    /** 先生関連 */
    PROFESSOR,
    MOVIE_SERIES_MOOC,
    MOVIE_SERIES_EVENT,

    UPGRADE
}
