/*
 * Declares, as an abstract base, the per-user values kept in the key-value store: linked member
 * identifiers, session tokens, one-off flags, and playback and network settings. Each property
 * starts from a default (zero, empty string, false, or a chosen enum's ordinal); needDataClear is
 * the one Boolean that starts true. Enum-backed settings are held as the Int ordinal of their
 * constant, so reordering or inserting constants in those enums changes what an already stored
 * number means.
 */
package com.mellatro.academia.io.persistence.kvs

import com.mellatro.academia.params.NetworkSettingType
import com.mellatro.academia.params.UserRole
import com.mellatro.academia.params.VideoAutoPlaySettingType
import com.mellatro.academia.params.VideoQualityType

/**
 * KVSクラスに定義する変数をここで一括管理しておく。
 * このクラスに追加した変数は外部からアクセス可能であるべき
 */
abstract class UserDomesticKVSSchema {

    /**
     * 連携した会員のID
     */
    var uid: Long = 0

    /**
     * 連携した会員のuuid
     */
    var uuid: String = ""

    /**
     * 連携した会員のtoken
     */
    var token: String = ""

    /**
     * クレデンシャル
     */
    var credential: String = ""

    /**
     * 会員の状態を保存するキー
     */
    var npSession: String = ""

    /**
     * CSRFセッション
     */
    var csrfToken: String = ""

    var shownProfileEditConfirm = false

    /**
     * 画質設定
     */
    var quality = VideoQualityType.DEFAULT.ordinal

    /**
     * DL画質設定
     */
    var downloadQuality = VideoQualityType.LOW.ordinal

    /**
     * 動画の自動再生設定
     */
    var videoAutoPlaySetting = VideoAutoPlaySettingType.WIFI_ONLY.ordinal

    /**
     * ネットワーク設定
     */
    var networkSetting = NetworkSettingType.DEFAULT.ordinal

    /**
     * 不完全な会員登録状態か
     */
    var incompleteAccountRegister: Boolean = false

    /**
     * Twitter認証したか
     */
    var twitterAuthentication: Boolean = false

    /**
     * FCMトークンの更新が必要か
     */
    var needToRefreshFCMToken: Boolean = false

    /**
     * ロール
     */
    var role = UserRole.GUEST.ordinal

    /**
     * APIデータのキャッシュキー
     */
    var cacheKey: String = ""

    /**
     * データ削除が必要かどうかを判定するフラグ
     */
    var needDataClear: Boolean = true
}
