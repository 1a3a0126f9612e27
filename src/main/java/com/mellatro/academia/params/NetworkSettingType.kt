/*
 * Network setting choices looked up by declaration index: 0 is DEFAULT, 1 is ANY.
 */
package com.mellatro.academia.params

/**
 * ネットワーク設定種別
 */
enum class NetworkSettingType {
    DEFAULT,
    ANY;

    companion object {
        fun of(index: Int) = NetworkSettingType.values()[index]
    }
}
