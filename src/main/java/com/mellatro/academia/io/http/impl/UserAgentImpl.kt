package com.mellatro.academia.io.http.impl

import android.os.Build
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.device.HashUtils

/**
 * Read on every access, so values stored by DeviceInfo.init() show up once it has run.
 */
class UserAgentImpl(private val device: DeviceInfo) : UserAgent {

    // e.g. "AcademiaPicks/1.2.3 (105; Android 10; Google Pixel 3)"
    override val academia: String
        get() = "AcademiaPicks/${device.pureVersionName} (${device.versionCode}; Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

    override val appHash: String
        get() = HashUtils.toSha256(academia).orEmpty()
}
