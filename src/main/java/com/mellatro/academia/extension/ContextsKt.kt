/*
 * Answers two connectivity questions for a Context: whether a usable network is active and whether
 * it is cellular. On API 23 and above both read the active network's transport capabilities. Below
 * that, both use the deprecated NetworkInfo from networkInfo.
 */
package com.mellatro.academia.extension

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

import androidx.core.content.getSystemService

fun Context.isOnline(): Boolean {
    return if (Build.VERSION.SDK_INT >= 23) {
        // API23以上
        val connectivityManager: ConnectivityManager =
                this.getSystemService() ?: return false
        val network = connectivityManager.activeNetwork
        // With no active network the capabilities lookup yields null, so the result is false.
        val capabilities = connectivityManager.getNetworkCapabilities(network)
                ?: return false
        capabilities.run {
            // Only Wi-Fi, cellular and Ethernet transports count, so an active network on any
            // other transport reports offline.
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }
    } else {
        // API23未満
        networkInfo()?.run {
            isConnected
        } ?: false
    }
}

fun Context.isConnectingCellular(): Boolean {
    return if (Build.VERSION.SDK_INT >= 23) {
        // API23以上
        val connectivityManager: ConnectivityManager =
                this.getSystemService() ?: return false
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
                ?: return false
        capabilities.run {
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        }
    } else {
        // API23未満
        networkInfo()?.run {
            type == ConnectivityManager.TYPE_MOBILE
        } ?: false
    }
}

@Suppress("deprecation")
private fun Context.networkInfo(): NetworkInfo? {
    // A missing ConnectivityManager or no active network both yield null, which callers read as
    // false.
    val connectivityManager: ConnectivityManager = getSystemService() ?: return null
    return connectivityManager.activeNetworkInfo
}
