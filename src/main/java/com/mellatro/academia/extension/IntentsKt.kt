/*
 * Wraps activity, fragment and service launches around Intent and starts the download service.
 * Activity launches go through ActivityCompat, with optional ActivityOptionsCompat turned into a
 * Bundle. Fragment launches are handed to the hosting activity so that the fragment receives the
 * request code.
 */
package com.mellatro.academia.extension

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.util.Util
import com.mellatro.academia.model.DownloadVideoParam
import com.mellatro.academia.params.Constants
import com.mellatro.academia.ui.download.AcDownloadService

/**
 * 履歴をクリアして起動するためのフラグ
 */
const val clearHistoryOption =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK

fun Intent.startForResult(activity: Activity, requestCode: Int, options: ActivityOptionsCompat? = null) {
    ActivityCompat.startActivityForResult(activity, this, requestCode, options?.toBundle())
}

fun Intent.start(activity: Activity, options: ActivityOptionsCompat? = null) {
    ActivityCompat.startActivity(activity, this, options?.toBundle())
}

/**
 * Fragmentからの起動であることを考慮して、Activityへ投げる版。
 * Fragment側にもrequestCodeを投げつつ起動する。
 */
fun Intent.startForResult(fragment: Fragment,
                          requestCode: Int,
                          options: ActivityOptionsCompat? = null): Unit? {
    // When the fragment is not attached to an activity, the safe call skips the launch and returns
    // null.
    return fragment.activity?.startActivityFromFragment(fragment, this, requestCode, options?.toBundle())
}

/**
 * Fragmentからの起動であることを考慮して、Activityへ投げる版。
 * Fragment側にもrequestCodeを投げる。
 */
fun Intent.start(fragment: Fragment,
                 options: ActivityOptionsCompat? = null): Unit? {
    // A request code of -1 starts the activity without expecting a result.
    return fragment.activity?.startActivityFromFragment(fragment, this, -1, options?.toBundle())
}

fun Intent.startService(context: Context) {
    // Uses a foreground start, so on API 26 and above the started service must promptly call
    // startForeground.
    ActivityCompat.startForegroundService(context, this)
}

fun Intent.stopService(context: Context): Boolean {
    // True only if a matching service was running and has been stopped.
    return context.stopService(this)
}

/**
 * ダウンロードサービス起動
 *
 * @param context コンテキスト
 * @param downloadRequest ダウンロードリクエスト
 * @param foreground フォアグラウンド起動
 * @param param ネットワーク設定
 */
fun startDownloadServiceWithAction(
    context: Context,
    downloadRequest: DownloadRequest,
    foreground: Boolean,
    param: DownloadVideoParam) {
    // The add-download intent targets AcDownloadService and carries the network settings under the
    // network extra key.
    val intent = DownloadService.buildAddDownloadIntent(
        context,
        AcDownloadService::class.java,
        downloadRequest,
        foreground
    ).putExtra(Constants.DOWNLOAD_SERVICE_EXTRA_NETWORK, param)

    // The same flag that marked the intent picks the start call, so the two always agree.
    if (foreground) {
        Util.startForegroundService(context, intent)
    } else {
        context.startService(intent)
    }
}

/**
 * 指定したクラスを起動するインテントを作成する
 */
inline fun <reified T> intent(context: Context): Intent {
    return Intent(context, T::class.java)
}
