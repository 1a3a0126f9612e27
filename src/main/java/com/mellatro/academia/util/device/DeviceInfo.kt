/*
 * App version details, upgrade detection and display density, populated by init().
 */
package com.mellatro.academia.util.device

interface DeviceInfo {
    fun init()

    var versionName: String
    var pureVersionName: String
    var versionCode: Int
    val isVersionUp: Boolean
    var prevVersionCode: Int

    var density: Float
}
