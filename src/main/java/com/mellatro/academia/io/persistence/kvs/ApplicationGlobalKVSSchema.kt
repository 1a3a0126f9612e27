package com.mellatro.academia.io.persistence.kvs

/**
 * KVSクラスに定義する変数をここで一括管理しておく。
 * このクラスに追加した変数は外部からアクセス可能であるべき
 */
abstract class ApplicationGlobalKVSSchema {

    // 画面表示に関わるデバイスプロパティ
    /**
     * deviceのScreenDensity
     */
    var density: Float = 0f

    /**
     * アプリバージョンコード
     */
    var versionCode: Int = 0

    /**
     * アプリバージョン名
     */
    var versionName: String = ""

    /**
     * 数値のみを抜き出したバージョン名
     */
    var pureVersionName = ""
}
