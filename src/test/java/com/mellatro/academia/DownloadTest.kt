/*
 * Covers downloading an episode through AcDownloadService and the screens that show, play and
 * remove downloads. It also covers the offline start and logout. downloader() must run first,
 * since downloads need the member rights it registers. download() or stored() then creates the
 * Room rows that the lists and checks read through the two facades. The download service is built
 * once per test and kept in the service field. follow() hands it each intent the app starts, so a
 * remove or retry reaches the same instance that ran the download. Waits use waitFor, which runs
 * the main looper. shown() and tap() also advance its clock, so that delayed layout and click work
 * runs.
 */
package com.mellatro.academia

import android.app.Notification
import android.app.Activity
import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import com.google.android.exoplayer2.SimpleExoPlayer
import com.mellatro.academia.ui.common.data.ContextMenuRow
import com.mellatro.academia.ui.common.widget.ExoVideoView
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.ui.offline.DownloadedEpisodeListActivity
import com.mellatro.academia.ui.offline.DownloadedSeriesListActivity
import com.mellatro.academia.ui.offline.data.DownloadedEpisodeRow
import com.mellatro.academia.ui.settings.SettingsActivity
import com.mellatro.academia.ui.settings.data.SettingsRow
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import org.junit.Assert.assertFalse
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadProgress
import com.google.android.exoplayer2.offline.DownloadRequest
import org.junit.Assert.assertNull
import com.mellatro.academia.usecase.VideosFacade
import org.threeten.bp.ZonedDateTime
import org.robolectric.shadows.ShadowDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.offline.DownloadService
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.ui.common.view.DownloadableComponentView
import com.mellatro.academia.ui.download.AcDownloadService
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesEpisodeFragment
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.user.AcademiaUserManager
import com.mellatro.academia.util.tracking.log.param.UpgradeParam
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Downloads and offline play: an episode downloaded from the series screen into the encrypted cache with its notifications
 * and Room rows; the downloaded series and episode lists (play from the cache, remove, retry, expired); the offline start; logout.
 */
class DownloadTest : AppTestBase() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** ExoPlayer keeps one DownloadManager helper per service class in a static map; each test has a new app and manager. */
    @Before
    fun forgetDownloadHelpers() {
        (DownloadService::class.java.getDeclaredField("downloadManagerHelpers").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun episodeDownloadsAfterTheCellularConfirmation() {
        downloader()
        // Runs the whole download to its completed row and returns the service that did it.
        val service = download()

        // in the foreground while it runs, then the rows, the series totals, the cache and the completion notification
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        val row = rows().single()
        // Comparing a pair checks the series id 1 and the completed state in one assertion.
        assertEquals(1L to DownloadState.STATE_COMPLETED.ordinal, row.seriesId to row.state)
        assertTrue(row.movieSize > 0)
        // With one episode downloaded, the series total equals that episode's size.
        assertEquals(row.movieSize, seriesRows().single().totalSize)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Some notification has the completed string among the texts in its extras.
        assertTrue(notices.any { texts(it).contains(app.getString(R.string.download_completed)) })
        // The cache holds a non-empty .exo segment file.
        assertTrue(cacheDir().walk().any { it.name.endsWith(".exo") && it.length() > 0 })
    }

    @Test
    fun progressNotificationAveragesTheRunningDownloads() {
        // Created without a start command, so only its notification builder is used.
        val service = Robolectric.buildService(AcDownloadService::class.java).create().get()
        // A download in the downloading state with the given percent and an unset content length.
        fun running(uri: String, percent: Float) = Download(DownloadRequest.Builder(uri, Uri.parse(uri)).build(), Download.STATE_DOWNLOADING,
            0, 0, C.LENGTH_UNSET.toLong(), Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE, DownloadProgress().apply { percentDownloaded = percent; bytesDownloaded = 1 })
        // Calls the protected getForegroundNotification through reflection, with the list of
        // downloads it would be given.
        val build = DownloadService::class.java.getDeclaredMethod("getForegroundNotification", List::class.java).apply { isAccessible = true }
        fun progress(vararg d: Download) = (build.invoke(service, d.toMutableList()) as Notification).extras.getInt(Notification.EXTRA_PROGRESS)

        // 40 and 60 average to 50.
        assertEquals(50, progress(running("a", 40f), running("b", 60f)))
        // a task whose size is not known yet counts as one of the tasks
        assertEquals(20, progress(running("a", 40f), running("b", C.PERCENTAGE_UNSET.toFloat())))
        // The title is the in-progress string.
        assertEquals(app.getString(R.string.download_in_progress),
            (build.invoke(service, mutableListOf(running("a", 40f))) as Notification).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun downloadedListsPlayFromTheCacheAndRemove() {
        downloader()
        download()
        val seriesList = Robolectric.buildActivity(DownloadedSeriesListActivity::class.java).setup().get()
        val cards = seriesList.findViewById<RecyclerView>(R.id.list)
        // Waits until the one series card is laid out.
        shown { cards.views<View>().any { it.id == R.id.container } }
        cards.views<View>().first { it.id == R.id.container }.tap()
        // Tapping the card opens the episode list of that series.
        val open = shadowOf(seriesList).nextStartedActivity
        assertEquals(DownloadedEpisodeListActivity::class.java.name, open.component!!.className)

        val episodes = Robolectric.buildActivity(DownloadedEpisodeListActivity::class.java, open).setup().get()
        val list = episodes.findViewById<RecyclerView>(R.id.list)
        // Waits until the downloaded episode shows its completed state.
        shown { list.views<DownloadableComponentView>().any { it.state == DownloadState.STATE_COMPLETED } }
        list.views<View>().first { it.id == R.id.container }.tap()
        val play = shadowOf(episodes).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, play.component!!.className)
        // The detail screen opened from the list plays the stored download.
        assertPlaysTheDownload(Robolectric.buildActivity(VideoDetailActivity::class.java, play).setup().get())

        // remove through the menu: the service removes it from the cache, the rows go
        list.views<DownloadableComponentView>().first().tap()
        menu(episodes, ContextMenuRow.RowType.DOWNLOAD_VIDEO_REMOVE)
        // The removal is sent to the service, which removes the media before the rows go.
        follow()
        waitFor { rows().isEmpty() && seriesRows().isEmpty() }
        // With nothing left, the list holds a single EMPTY row.
        waitFor { list.adapter!!.itemCount == 1 && list.adapter!!.getItemViewType(0) == DownloadedEpisodeRow.RowType.EMPTY.ordinal }
    }

    @Test
    fun anExpiredSeriesOffersOnlyRemoval() {
        downloader()
        // The series expired an hour ago.
        stored(DownloadState.STATE_COMPLETED, ttl = ZonedDateTime.now().minusHours(1))
        val screen = Robolectric.buildActivity(DownloadedSeriesListActivity::class.java).setup().get()
        val cards = screen.findViewById<RecyclerView>(R.id.list)
        shown { cards.views<View>().any { it.id == R.id.container } }
        cards.views<View>().first { it.id == R.id.container }.tap()
        // The expired card opens no screen, only the context menu.
        assertNull(shadowOf(screen).nextStartedActivity)
        // The removal row clears both the episode and the series rows.
        menu(screen, ContextMenuRow.RowType.DOWNLOAD_SERIES_REMOVE)
        waitFor { rows().isEmpty() && seriesRows().isEmpty() }
    }

    @Test
    fun aFailedEpisodeIsDownloadedAgainOnRetry() {
        downloader()
        // A failed row whose series is still valid for two days.
        stored(DownloadState.STATE_FAILED, ttl = ZonedDateTime.now().plusDays(2))
        val screen = Robolectric.buildActivity(DownloadedEpisodeListActivity::class.java,
            Intent(app, DownloadedEpisodeListActivity::class.java).putExtra("title", "t").putExtra("video-series-id", 1L)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        shown { list.views<DownloadableComponentView>().any { it.state == DownloadState.STATE_FAILED } }
        // Cellular before the retry, so the network confirmation appears as in download().
        cellular()
        list.views<DownloadableComponentView>().first().tap()
        menu(screen, ContextMenuRow.RowType.DOWNLOAD_VIDEO_RETRY)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The retry intent goes to a newly built service, since this test has started none before.
        follow()
        // 30 seconds, as the retried download runs in full.
        waitFor(30) { rows().single().state == DownloadState.STATE_COMPLETED.ordinal }
        shown { list.views<DownloadableComponentView>().any { it.state == DownloadState.STATE_COMPLETED } }
    }

    @Test
    fun offlineTheEpisodeMenuPlaysTheDownload() {
        downloader()
        // A completed row stored directly, so the offline checks need no real download.
        stored(DownloadState.STATE_COMPLETED, ttl = ZonedDateTime.now().plusDays(2))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(false)
        // No active default network and no network info, so the app reads itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        val screen = Robolectric.buildActivity(DownloadedEpisodeListActivity::class.java,
            Intent(app, DownloadedEpisodeListActivity::class.java).putExtra("title", "t").putExtra("video-series-id", 1L)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        shown { list.views<DownloadableComponentView>().any { it.state == DownloadState.STATE_COMPLETED } }
        list.views<DownloadableComponentView>().first().tap()
        menu(screen, ContextMenuRow.RowType.DOWNLOAD_VIDEO_PLAY)
        val play = shadowOf(screen).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, play.component!!.className)
        // The play intent carries series 1.
        assertEquals(1L, play.getLongExtra("movieSeriesId", 0))
    }

    @Test
    fun offlineStartOpensTheDownloadsAndPlaysOne() {
        // the app's first start (before the account) marks the local data as kept
        Robolectric.buildActivity(BootstrapActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        downloader()
        download()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)

        // The second start, now offline, goes down the launcher's offline route.
        val launcher = Robolectric.buildActivity(BootstrapActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        waitFor { shadowOf(launcher).peekNextStartedActivity() != null }
        // The screen the launcher opened is built from the intent it sent.
        val top = Robolectric.buildActivity(TopActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        shown { top.window.decorView.views<View>().any { it.id == R.id.moocContainer } }
        // Tapping the MOOC container opens the series screen, whose episode tab reads the
        // download.
        top.window.decorView.views<View>().first { it.id == R.id.moocContainer }.tap()
        val seriesScreen = Robolectric.buildActivity(VideoSeriesActivity::class.java, shadowOf(top).nextStartedActivity).setup().get()
        // episodeList() needs the pager's fragments, which exist only once its adapter is set.
        waitFor { seriesScreen.findViewById<ViewPager>(R.id.pager)?.adapter != null }
        val episodes = episodeList(seriesScreen)
        shown { episodes.views<View>().any { it.id == R.id.container } }
        episodes.views<View>().first { it.id == R.id.container }.tap()
        val play = shadowOf(seriesScreen).nextStartedActivity
        // The episode started from the tab is in series 1.
        assertEquals(1L, play.getLongExtra("movieSeriesId", 0))
        assertPlaysTheDownload(Robolectric.buildActivity(VideoDetailActivity::class.java, play).setup().get())
    }

    @Test
    fun logoutWipesTheCacheAndTheRows() {
        downloader()
        download()
        val manager: AcademiaUserManager by appKodein.instance()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra("user", manager.self)).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.list)
        waitFor { list.adapter.let { it != null && it.itemCount > 0 } }
        // The per-user download folder, which must exist after the download.
        val cache = cacheDir()
        assertTrue(cache.exists())

        val at = (0 until list.adapter!!.itemCount).first { list.adapter!!.getItemViewType(it) == SettingsRow.RowType.LOGOUT.ordinal }
        // Measures and lays out the list at 1080 by 20000 px so that every row, including logout,
        // gets a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        list.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rows().isEmpty() && seriesRows().isEmpty() }
        // Logout deletes the user's download folder along with the rows.
        assertFalse(cache.exists())
    }

    // region helpers
    private fun rows(): List<DownloadVideo> { val f: DownloadMovieFacade by appKodein.instance(); return await(f.findAll().test()).values().single() }
    private fun seriesRows(): List<DownloadVideoSeries> { val f: DownloadMovieSeriesFacade by appKodein.instance(); return await(f.findAll().test()).values().single() }
    /**
     * Downloads live in the external files dir under "<auth user id>_downloads", one folder per
     * user.
     */
    private fun cacheDir(): java.io.File { val m: AcademiaUserManager by appKodein.instance(); return app.getExternalFilesDir(null)!!.resolve("${m.authUser.id}_downloads") }

    /** Rows as the monitor stores them for series 1's first episode, in [state], the series expiring at [ttl]. */
    private fun stored(state: DownloadState, ttl: ZonedDateTime) {
        val videos: VideosFacade by appKodein.instance()
        // Reads series 1 from the server to take its first episode.
        val series = await(videos.series(1).test()).values().single()
        val movie = series.videos.first()
        val movies: DownloadMovieFacade by appKodein.instance()
        val seriesRows: DownloadMovieSeriesFacade by appKodein.instance()
        // The episode row for series 1, on the episode's low-quality URL, in the given state, with
        // its ttl set to the series expiry.
        await(movies.insert(DownloadVideo.from(movie, 1, movie.urls.low!!, 0, 10, state = state.ordinal).copy(ttl = ttl)).test()).assertComplete()
        // One series row for series 1 with the same expiry.
        await(seriesRows.insert(DownloadVideoSeries(DownloadVideoSeries.INVALID_ID, 1, series.title, "d", "p", 3, 1, 10, null, null, ttl)).test()).assertComplete()
    }

    /** A member: downloads need the rights. */
    private fun downloader() {
        val self = signUp()
        val users: NPUserFacade by appKodein.instance()
        val userFacade: UserFacade by appKodein.instance()
        // Registers the new account for the on-demand movie trigger on series 1.
        await(users.register(self.mailAddress!!, UpgradeParam.TriggerType.ON_DEMAND_MOVIE, 1L).test()).assertComplete()
        // Fetches the auth user again, so the app reads the rights that came with the
        // registration.
        await(userFacade.updateAuthUser().test()).assertComplete()
    }

    /** Series 1's first episode downloaded from its episode tab on a cellular network, up to the completed row. */
    private fun download(): AcDownloadService {
        cellular()
        val activity = Robolectric.buildActivity(VideoSeriesActivity::class.java,
            Intent(app, VideoSeriesActivity::class.java).putExtra("video-series-id", 1L)).setup().get()
        // episodeList() needs the pager's fragments, which exist only once its adapter is set.
        waitFor { activity.findViewById<ViewPager>(R.id.pager).adapter != null }
        val episodes = episodeList(activity)
        shown { episodes.views<DownloadableComponentView>().isNotEmpty() }
        // Tapping the first episode's download view starts the download request.
        episodes.views<DownloadableComponentView>().first().tap()

        // the network confirmation, then the service the tracker started
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val service = follow()
        waitFor { shadowOf(service).lastForegroundNotification != null }
        // 30 seconds, since the service downloads the whole stream from the server.
        waitFor(30) { rows().singleOrNull()?.state == DownloadState.STATE_COMPLETED.ordinal }
        // The series row is updated after the episode row, so it is waited for separately.
        waitFor { seriesRows().singleOrNull()?.downloadedEpisodeCount == 1 }
        return service
    }

    /**
     * Null until the first follow() in a test; JUnit makes a new test instance, and so a new
     * field, for each test.
     */
    private var service: AcDownloadService? = null

    /** Runs the download service (created once, as Android does) with the intent the app last sent it. */
    private fun follow(): AcDownloadService {
        var started: Intent? = null
        // nextStartedService removes the intent it returns, so the loop keeps polling until one
        // arrives.
        waitFor { started = shadowOf(app).nextStartedService; started != null }
        // The first call builds, creates and starts the service with start id 1; every later call
        // delivers to that instance with start id 2.
        service?.onStartCommand(started, 0, 2) ?: run { service = Robolectric.buildService(AcDownloadService::class.java, started).create().startCommand(0, 1).get() }
        return service!!
    }

    /**
     * Takes the single top-level fragment's VideoSeriesEpisodeFragment and its list; it fails if
     * either is not exactly one.
     */
    private fun episodeList(activity: FragmentActivity) = activity.supportFragmentManager.fragments.single().childFragmentManager.fragments
        .filterIsInstance<VideoSeriesEpisodeFragment>().single().requireView().findViewById<RecyclerView>(R.id.list)

    /** The player's media comes from the stored download request: its stream keys, read through the cache. */
    private fun assertPlaysTheDownload(detail: Activity) {
        val view = detail.window.decorView.views<ExoVideoView>().first()
        // The player is a private field of ExoVideoView, read by reflection.
        val player = ExoVideoView::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }
        waitFor { (player.get(view) as SimpleExoPlayer?)?.currentMediaItem != null }
        val item = (player.get(view) as SimpleExoPlayer).currentMediaItem!!.playbackProperties!!
        // The media URI is the stored download's movie URL.
        assertEquals(rows().single().movieUrl, item.uri.toString())
        // Non-empty stream keys show the media item was built from the stored download request.
        assertTrue(item.streamKeys.isNotEmpty())
    }

    /** Taps the row of the given type in the context menu sheet on screen. */
    private fun menu(activity: FragmentActivity, type: ContextMenuRow.RowType) {
        // The sheet shows asynchronously, so this waits until its dialog is visible.
        waitFor { (activity.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment?)?.dialog?.isShowing == true }
        val sheet = activity.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        val rv = sheet.dialog!!.findViewById<RecyclerView>(R.id.menuRv)
        @Suppress("UNCHECKED_CAST")
        val rows = rv.adapter!!.javaClass.getDeclaredField("rows").apply { isAccessible = true }.get(rv.adapter) as List<ContextMenuRow>
        val at = rows.indexOfFirst { it.type == type }
        // The holder exists only once that position is laid out.
        waitFor { rv.findViewHolderForAdapterPosition(at) != null }
        val item = rv.findViewHolderForAdapterPosition(at)!!.itemView
        // Rows use different layouts, so this taps the first of the three root views the row has.
        listOf(R.id.contentRoot, R.id.singleRoot, R.id.cancelRoot).firstNotNullOf { item.findViewById<View>(it) }.tap()
    }

    /** A validated cellular network, as ExoPlayer's requirements check and the app's confirmation read it. */
    private fun cellular() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The capabilities are attached to the current active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    /**
     * Every extra that reads as text, such as title and body, in the notification.
     */
    private fun texts(n: Notification): List<String> = n.extras.keySet().mapNotNull { n.extras.getCharSequence(it)?.toString() }

    /**
     * The view followed by all its descendants, depth first.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T : View> View.views(): List<T> = tree().filterIsInstance<T>()

    /** Waits for views: lets the frames that lay out changed lists run too. */
    private fun shown(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    private fun View.tap() {
        performClick()
        // Advances the main looper by two seconds, so work the click posts with a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }
    // endregion
}
