package com.mellatro.academia

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.mellatro.academia.model.User
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.usecase.VideosFacade
import java.time.Duration
import org.kodein.di.generic.instance
import org.robolectric.Shadows.shadowOf

/** Helpers of the video tests: a member account, a series through the app's facade, views by type, a tap. */
internal fun AppTestBase.member(): User = guest(true)

/** A new account whose role the app has read from the server: a guest, or a member as the stand-in's store is set here. */
internal fun AppTestBase.guest(member: Boolean = false): User {
    val self = signUp()
    val userFacade: UserFacade by appKodein.instance()
    if (member) AppTestBase.server.store.user(self.uid)!!.role = "MEMBER"
    await(userFacade.updateAuthUser().test()).assertComplete()
    return self
}

internal fun AppTestBase.series(id: Long): VideoSeries {
    val videos: VideosFacade by appKodein.instance()
    return await(videos.series(id).test()).values().single()
}

internal fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

internal inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

/** Clicks, then lets the not-twice guard re-enable the view. */
internal fun View.tap() {
    performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}

internal fun detailIntent(series: VideoSeries, video: com.mellatro.academia.model.Video) =
    android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.mellatro.academia.ui.videodetail.VideoDetailActivity::class.java)
        .putExtra("videoSeries", series).putExtra("currentVideo", video)

/** The ExoPlayer the app's ExoVideoView built (its renderer is the host's; the media item is the app's). */
internal val android.app.Activity.player: com.google.android.exoplayer2.SimpleExoPlayer?
    get() = com.mellatro.academia.ui.common.widget.ExoVideoView::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }
        .get(findViewById(R.id.exoVideo)) as com.google.android.exoplayer2.SimpleExoPlayer?

internal val android.app.Activity.playing: String?
    get() = player?.currentMediaItem?.playbackProperties?.uri?.toString()

/** Taps the row of the given type in the context menu sheet on screen. */
internal fun AppTestBase.menu(activity: androidx.fragment.app.FragmentActivity, type: com.mellatro.academia.ui.common.data.ContextMenuRow.RowType) {
    waitFor { activity.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment")?.let { (it as androidx.fragment.app.DialogFragment).dialog?.isShowing } == true }
    val sheet = activity.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as androidx.fragment.app.DialogFragment
    val rv = sheet.dialog!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.menuRv)
    @Suppress("UNCHECKED_CAST")
    val rows = rv.adapter!!.javaClass.getDeclaredField("rows").apply { isAccessible = true }.get(rv.adapter) as List<com.mellatro.academia.ui.common.data.ContextMenuRow>
    val at = rows.indexOfFirst { it.type == type }
    check(at >= 0) { "no $type in ${rows.map { it.type }}" }
    waitFor { rv.findViewHolderForAdapterPosition(at) != null }
    val item = rv.findViewHolderForAdapterPosition(at)!!.itemView
    (listOf(R.id.contentRoot, R.id.singleRoot, R.id.cancelRoot).firstNotNullOf { item.findViewById(it) } as View).tap()
    waitFor { activity.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") !== sheet }
}

internal inline fun <reified T : View> android.app.Activity.all(): List<T> = window.decorView.all()

/** Waits while the host's clock runs on, as the player's own thread keeps time by it. */
internal fun AppTestBase.waitPlaying(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
