/*
 * Number helpers for rounding, repetition, pixel conversion, digit and currency formatting, and
 * null-to-zero defaults. Also renders milliseconds as hour, minute and second text from string
 * resources. Formatting follows the device's default locale.
 */
package com.mellatro.academia.extension

import android.content.Context

import com.mellatro.academia.R
import com.mellatro.academia.params.CurrencyType
import com.mellatro.academia.util.device.DeviceInfo

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

fun Float.round(): Int {
    // Rounds half up: 2.5f gives 3 and -2.5f gives -2.
    return Math.round(this)
}

fun Double.round(): Long {
    return Math.round(this)
}

fun Int.times(body: (Int) -> Unit) {
    (0 until this).forEach {
        body(it)
    }
}

fun Number.toPixel(device: DeviceInfo): Int {
    // The value is truncated before scaling: 3 at density 1.5 gives 4.5 + 0.5 = 5, and 1.9 counts
    // as 1.
    return (toInt() * device.density + 0.5f).toInt()
}

fun Number.format(): String {
    return String.format("%,d", this)
}

fun Number.format(len: Int): String {
    // Zero-pads to len digits: 42 with len 5 gives "00042".
    return String.format("%0${len}d", this)
}

fun Number?.isNullOrZero(): Boolean {
    // toLong truncates, so 0.5 also counts as zero.
    return this == null || this.toLong() == 0L
}

fun Number.formatCurrency(currencyType: CurrencyType? = null): String {
    val formatter = NumberFormat.getCurrencyInstance()
    if (currencyType != null) {
        formatter.currency = try {
            // The enum name is read as an ISO 4217 code; an unknown code falls back to the
            // locale's currency.
            Currency.getInstance(currencyType.name)
        } catch (e: Exception) {
            // 変換エラーが出たときは、デバイスの現在地通貨を使う (USD->$とか)
            Currency.getInstance(Locale.getDefault())
        }
    } else {
        // デバイスの現在地通貨を使う (USD->$とか)
        formatter.currency = Currency.getInstance(Locale.getDefault())
    }
    return formatter.format(this)
}

fun Int?.toNum(): Int {
    return this ?: 0
}

fun Long?.toNum(): Long {
    return this ?: 0L
}

/**
 * msを時分秒に変換する
 *
 * @param context コンテキスト
 * @return フォーマット済み時間(例:1時間1分1秒)
 */
fun Long.formatMs(context: Context): String {
    // Values under one second also give an empty string; 3,661,000 ms appends hour, minute and
    // second parts of 1 each.
    if (this == 0L) return ""
    val second = this / 1000
    var calcSec = second
    val hour = calcSec / 3600
    calcSec -= 3600 * hour
    val min = calcSec / 60
    calcSec -= 60 * min
    val sec = calcSec

    val buffer = StringBuffer()
    if (hour > 0) {
        buffer.append(context.getString(R.string.hour, hour))
    }
    if (min > 0) {
        buffer.append(context.getString(R.string.min, min))
    }
    if (sec > 0) {
        buffer.append(context.getString(R.string.sec, sec))
    }

    return buffer.toString()
}
