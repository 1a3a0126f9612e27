/*
 * Reads the installed version and display density and routes each through a delegate that persists
 * it in KVSClient. Calling init() fills them; initPackageInfo reads versionCode into
 * prevVersionCode before overwriting it with the installed code, so isVersionUp compares the
 * previously saved code with the installed one.
 */
package com.mellatro.academia.util.device.impl

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.pm.PackageInfoCompat

import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.util.device.DensityDelegate
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.device.PureVersionNameDelegate
import com.mellatro.academia.util.device.VersionCodeDelegate
import com.mellatro.academia.util.device.VersionNameDelegate

class DeviceInfoImpl(
    private val context: Context,
    val kvs: KVSClient,
) : DeviceInfo {
    override fun init() {
        initPackageInfo()
        initDensityInfo()
    }

    override var versionName: String by VersionNameDelegate(kvs)
    override var pureVersionName: String by PureVersionNameDelegate(kvs)
    override var versionCode: Int by VersionCodeDelegate(kvs)
    override var prevVersionCode = 0
    override var density: Float by DensityDelegate(kvs)

    override val isVersionUp: Boolean
        get() = if (prevVersionCode == 0) {
            false
        } else {
            versionCode > prevVersionCode
        }

    private fun initPackageInfo() {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).run {
            this@DeviceInfoImpl.versionName = this.versionName
            // Drop bracketed tags such as build flavors from the version name
            pureVersionName = this@DeviceInfoImpl.versionName.replace(Regex("\\[.+?]"), "").trim()
            prevVersionCode = this@DeviceInfoImpl.versionCode
            // toInt keeps only the low 32 bits of the long code.
            this@DeviceInfoImpl.versionCode = PackageInfoCompat.getLongVersionCode(this).toInt()
        }
    }

    private fun initDensityInfo() {
        context.resources.displayMetrics.run {
            this@DeviceInfoImpl.density = this.density
        }
    }
}
