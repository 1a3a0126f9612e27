/*
 * Declares a fixed set of button constants grouped by feature area: feed, connect and login or
 * logout, event details, discussions, live and on-demand movie controls, reservation, sharing,
 * calendar and upgrade mail.
 */
package com.mellatro.academia.util.tracking.log.param

/**
 * The constants hold no fields, so only their name and ordinal tell them apart, and renaming or
 * reordering one changes both.
 */
enum class ButtonLabel {
    FEED_NOTICE,
    FEED_PROFILE,

    FEED_MOVIE_CLOSE,
    FEED_MOVIE_OPEN,

    CONNECT,
    TWITTER_CONNECT,

    LOGIN,
    LOGOUT,
    LOGOUT_CANCEL,
    LOGOUT_OK,

    // 開催概要
    EVENT_APPLICATION,
    EVENT_DESCRIPTION_READMORE,
    EVENT_DISCUSSIONS,
    EVENT_PARTICIPANTS,
    EVENT_MAP,

    // ディスカッション
    DISCUSSIONS_EVENT_DESCRIPTION,

    //参加者
    DISCUSSION_COMMENT,
    DISCUSSION_THEME,
    CONTRIBUTE_DISCUSSION_THEME,

    // ムービー系(共通)
    LIVE_MOVIE_FULLSCREEN,
    LIVE_MOVIE_WINDOWED,
    LIVE_MOVIE_MINIMIZED,
    LIVE_MOVIE_NORMALIZED,
    LIVE_MOVIE_COMMENT,
    LIVE_MOVIE_CLOSE,
    LIVE_COMMENT_TW_ON,

    // オンデマンド
    ON_DEMAND_MOVIE_FULLSCREEN,
    ON_DEMAND_MOVIE_WINDOWED,
    ON_DEMAND_MOVIE_CLOSE,
    ON_DEMAND_MOVIE_PLAY,
    ON_DEMAND_MOVIE_PAUSE,
    ON_DEMAND_MOVIE_STOP,
    ON_DEMAND_MOVIE_SEEK,
    ON_DEMAND_MOVIE_BUTTON_SEEK,
    ON_DEMAND_MOVIE_PLAYBACK_RATE,

    EVENT_RESERVATION_COMPLETE_DISCUSSION,

    // イベント共有ボタン
    EVENT_SHARE,

    //カレンダー追加
    ADD_CALENDAR,

    // 上級会員への登録
    UPGRADE_MAIL_SUBMIT

}
