/*
 * Collects small app-wide helpers: debug-only execution, main-thread dispatch, content and
 * animation shortcuts, video time and progress math, byte-limited string cutting, upgrade trigger
 * mapping and a cookie sync wrapper. The helpers share no state. Debug gating reads the build-time
 * BuildConfig.DEBUG flag.
 */
package com.mellatro.academia.extension

import android.app.Activity
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieSyncManager

import com.mellatro.academia.BuildConfig
import com.mellatro.academia.model.Tuple4
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.VideoSeriesType
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.util.tracking.log.param.UpgradeParam

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

fun Activity.restartApp() {
    BootstrapActivity.start(this, true)
}

/**
 * debugのみ実行される、releaseなら実行されない
 */
inline fun <T> onlyDebug(block: () -> T): T? {
    // In a release build the block never runs and null comes back, so a null result cannot tell a
    // skipped block from one that returned null.
    return if (BuildConfig.DEBUG) block() else null
}

/**
 * debugのみ実行される、releaseなら実行されない
 *
 * Timberよりお手軽で処理を返す版
 */
inline fun <T> onlyDebug(block: () -> T, blockElse: () -> T): T {
    return if (BuildConfig.DEBUG) block() else blockElse()
}

/**
 * buildConfig debufのみ実行される、releaseなら例外
 *
 * Timberよりお手軽なダメ押し
 */
inline fun <T> requireDebug(block: () -> T): T {
    if (BuildConfig.DEBUG) {
        return block()
    } else {
        throw UnsupportedOperationException("Required debug build.")
    }
}

/**
 * メインスレッドでの実行を保証する
 */
inline fun mainLooper(crossinline func: () -> Unit) {
    // On the main thread func runs before this returns; from any other thread it is posted and
    // runs later, so callers must not expect its effects on return.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        func()
    } else {
        Handler(Looper.getMainLooper()).post { func() }
    }
}

fun Activity.loadAnimation(res: Int): Animation {
    return AnimationUtils.loadAnimation(applicationContext, res)
}

fun ContentResolver.query(uri: Uri): Cursor? {
    // Null projection, selection, arguments and sort order request every column of every row in
    // the provider's default order.
    return query(uri, null, null, null, null)
}

fun <T> Collection<T>?.isNotNullEmpty(): Boolean = this != null && isNotEmpty()

fun calcVideoTime(currentTime: Long): Tuple4<Long, Long, Long, Long> {
    // Each step is integer division: 3,725,500 ms gives 3725 total seconds, 1 hour, 2 minutes and
    // 5 seconds, returned as (3725, 1, 2, 5).
    val totalSecond = currentTime / 1000
    var second = totalSecond
    val hour = second / 3600
    second -= 3600 * hour
    val min = second / 60
    second -= 60 * min
    return Tuple4(totalSecond, hour, min, second)
}

/**
 * バイトをメガバイトへ変換
 */
fun convertByteLongToMegaByteLong(byteLong: Long): Long {
    // Truncates to whole mebibytes: 5,242,880 gives 5 and 1,048,575 gives 0.
    return byteLong / (1024 * 1024)
}

/**
 * 動画の進捗を取得する 現在の位置÷動画の総再生時間×100
 * 現在位置が総再生時間を超える場合は総再生時間を現在位置として計算する
 *
 * @return 現在の進行度（0.00 <= pos <= 100.00）
 */
fun getMovieProgress(current: Long, total: Long): BigDecimal {
    // Clamping makes 3000 of 2000 report 100.00, while 500 of 2000 gives 25.00; ROUND_DOWN cuts
    // any further digits.
    val actual = if (total < current) total else current
    return BigDecimal.valueOf(actual.toDouble() / total.toDouble() * 100)
            .setScale(2, BigDecimal.ROUND_DOWN)
}

/**
 * Truncate String with byte limit.
 *
 * @param original original String
 * @param charset charset as byte length calculation rule
 * @param maxBytes maximum bytes which resulting string can have
 * @return a new String with maximum size of maxBytes. If size of original string
 * exceeds maxBytes, then additional characters will be cut.
 */
fun truncateBytes(original: String, charset: Charset, maxBytes: Int): String {
    // The buffer's capacity is the byte limit, and encoding reports overflow once the next
    // character no longer fits.
    val byteBuffer = ByteBuffer.allocate(maxBytes)
    val charBuffer = CharBuffer.wrap(original)
    val charsetEncoder = charset.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .reset()

    val result = charsetEncoder.encode(charBuffer, byteBuffer, true)
    if (!result.isOverflow) {
        return original
    }
    charsetEncoder.flush(byteBuffer)

    // The char buffer's position counts the characters consumed before overflow; flip makes that
    // prefix readable, so only characters whose bytes fit are returned.
    charBuffer.flip()
    return charBuffer.toString()
}

fun getTriggerType(series: VideoSeries): UpgradeParam.TriggerType {
    return if (series.type === VideoSeriesType.MOOC) {
        UpgradeParam.TriggerType.MOOC
    } else {
        UpgradeParam.TriggerType.EVENT_VIDEO
    }
}

inline fun <R> CookieSyncManager.use(block: () -> R): R {
    val result: R
    try {
        // sync runs only after the block succeeds; on failure syncing is stopped and the throwable
        // is rethrown.
        startSync()
        result = block()
    } catch (e: Throwable) {
        // 失敗時は同期せずに停止のみ行う
        stopSync()
        throw e
    }
    stopSync()
    sync()
    return result
}
