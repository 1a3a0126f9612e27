/*
 * Shows one video with its player, episode controls and comment thread, in one of two modes.
 * Online mode starts from a series and video passed as parcelables, and the presenter fetches
 * series data, comments and the download list. Offline mode starts from a pair of ids and plays a
 * downloaded copy. Startup runs in a fixed order: restore saved state, read arguments (which fixes
 * isOnline), build the presenter and views, then subscribe to the bus. The presenter answers
 * through the VideoDetailContract.View callbacks, the player through VideoListener, and
 * context-menu choices come back as RxBus events. Rotation switches between the portrait layout
 * with comments and a landscape full-screen player.
 */
package com.mellatro.academia.ui.videodetail

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.kodmap.library.kmrecyclerviewstickyheader.KmHeaderItemDecoration
import com.mellatro.academia.R
import com.mellatro.academia.extension.*
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.AudioPlayable
import com.mellatro.academia.model.Comment
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Shareable
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoFreeViewing
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.params.CommentSortType
import com.mellatro.academia.params.Constants
import com.mellatro.academia.params.MovieType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.params.PlayBackRateType
import com.mellatro.academia.params.VideoQualityType
import com.mellatro.academia.params.VideoSeriesType
import com.mellatro.academia.params.ViewingStateType
import com.mellatro.academia.ui.audio.AudioPlayerService
import com.mellatro.academia.ui.common.data.ContextMenuParam
import com.mellatro.academia.ui.common.data.ContextMenuRow
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.ContextMenuDialogFragment
import com.mellatro.academia.ui.common.widget.CustomScrollToTopLayoutManager
import com.mellatro.academia.ui.common.widget.MoocPlayerControllerView
import com.mellatro.academia.ui.common.widget.MoocPlayerView
import com.mellatro.academia.ui.guidance.AcademiaGuidanceActivity
import com.mellatro.academia.ui.pick.PickActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.ui.web.SimpleWebView
import com.mellatro.academia.usecase.FacebookFacade
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.usecase.ShareFacade
import com.mellatro.academia.usecase.TwitterFacade
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ContextMenuEvent
import com.mellatro.academia.util.observer.event.DownloadMenuEvent
import com.mellatro.academia.util.observer.event.PickCompleteEvent
import com.mellatro.academia.util.tracking.log.param.UpgradeParam
import com.mellatro.academia.util.tracking.log.param.UpgradeParam.FromType
import com.mellatro.academia.util.tracking.log.param.UpgradeParam.TriggerType
import com.mellatro.academia.util.user.AcademiaUserManager
import com.mellatro.academia.util.video.VideoDecryptionParamMap
import com.mellatro.academia.util.video.VideoPlayTimeMap
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.rxkotlin.subscribeBy

import java.math.BigDecimal

import kotlinx.android.synthetic.main.activity_movie_detail.*
import kotlinx.android.synthetic.main.sort_pop_up.view.*

import org.kodein.di.Kodein
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * Implements the presenter's view contract, the player listener, the pull-to-refresh listener and
 * the comment field's TextWatcher, so all of those callbacks land in this class. Pikkel supplies
 * the state(...) delegates that survive recreation, and ErrorHandlerDelegate supplies the
 * error-handling members.
 */
class VideoDetailActivity : RxAppCompatActivity(),
    VideoDetailContract.View,
    Pikkel by PikkelDelegate(),
    ErrorHandler by ErrorHandlerDelegate(),
    MoocPlayerView.VideoListener,
    SwipeRefreshLayout.OnRefreshListener,
    TextWatcher {

    companion object {
        /**
         * Intent extra keys: the series/video pair is the online launch, and the two id keys are
         * the offline launch.
         */
        private const val KEY_MOVIE_SERIES = "videoSeries"
        private const val KEY_CURRENT_MOVIE = "currentVideo"
        /**
         * A launch where both of these ids are nonzero is treated as offline by initArguments.
         */
        private const val KEY_MOVIE_SERIES_ID = "movieSeriesId"
        private const val KEY_MOVIE_ID = "movieId"
        /**
         * The counter switches to the caution format from 290 through 300 characters and to the
         * alert format above 300; posting is disabled above 300.
         */
        private const val COMMENT_CAUTION_LENGTH = 290
        private const val COMMENT_MAX_LENGTH = 300

        /**
         * Positions in the playback-rate dialog. The dialog preselects
         * manager.playbackRate.ordinal, and switchPlaybackRate maps the chosen position back
         * through these values, so the string array, these constants and the PlayBackRateType
         * order have to line up.
         */
        private const val SELECTION_SLOW = 0
        private const val SELECTION_NORMAL = 1
        private const val SELECTION_ONE_POINT_TWENTY_FIVE = 2
        private const val SELECTION_ONE_POINT_FIFTY = 3
        private const val SELECTION_ONE_POINT_SEVENTY_FIVE = 4
        private const val SELECTION_HIGH = 5
        /**
         * Aspect ratio used by setLandFullScreenLayout to size the full-screen player from the
         * display height.
         */
        private const val WIDTH_RATIO = 16
        private const val HEIGHT_RATIO = 9

        /**
         * Convenience overload that wraps a single shared view in a list.
         */
        fun start(
            fragment: Fragment,
            movieSeries: VideoSeries,
            movie: Video,
            sharedView: View
        ) {
            start(fragment, movieSeries, movie, listOf(sharedView))
        }

        /**
         * Online launch: the whole series and video travel as parcelable extras, and the shared
         * views become a scene transition. The result comes back to the fragment under
         * REQUEST_CODE_MOOC_PLAYER.
         */
        fun start(
            fragment: Fragment,
            movieSeries: VideoSeries,
            movie: Video,
            sharedViews: List<View> = emptyList()
        ) {
            val activity: Activity = fragment.requireActivity()
            val sharedElements = fragment.createSharedElements(sharedViews)

            val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(activity, *sharedElements)

            val intent: Intent = Intent(fragment.requireContext(), VideoDetailActivity::class.java)
                .putExtra(KEY_MOVIE_SERIES, movieSeries)
                .putExtra(KEY_CURRENT_MOVIE, movie)
            intent.startForResult(
                fragment = fragment,
                requestCode = Constants.REQUEST_CODE_MOOC_PLAYER,
                options = options
            )
        }

        /**
         * Offline launch by ids only. If either id is 0, initArguments treats the launch as online
         * and looks for the parcelable extras instead.
         */
        fun start(
            fragment: Fragment,
            movieSeriesId: Long,
            movieId: Long,
            sharedViews: List<View> = emptyList()
        ) {
            val activity: Activity = fragment.requireActivity()
            val sharedElements = fragment.createSharedElements(sharedViews)

            val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(activity, *sharedElements)

            val intent = Intent(fragment.requireContext(), VideoDetailActivity::class.java)
                .putExtra(KEY_MOVIE_SERIES_ID, movieSeriesId)
                .putExtra(KEY_MOVIE_ID, movieId)
            intent.startForResult(
                fragment = fragment,
                requestCode = Constants.REQUEST_CODE_MOOC_PLAYER,
                options = options
            )
        }
    }

    /**
     * Created in onCreate by initPresenter; every presenter call below relies on that having run.
     */
    private lateinit var presenter: VideoDetailPresenter
    override val kodein: Kodein by kodein()

    /**
     * Injected lazily through Kodein on first access.
     */
    private val imageFacade: ImageFacade by instance()
    private val shareFacade: ShareFacade by instance()
    private val bus: RxBus by instance()
    private val manager: AcademiaUserManager by instance()
    private val videoDecryptionParamMap: VideoDecryptionParamMap by instance()
    private val kvs: KVSClient by instance()
    private val facebookFacade: FacebookFacade by instance()
    private val twitterFacade: TwitterFacade by instance()

    /**
     * The comment the context menu was last opened for; the COMMENT_* rows in
     * handleContextMenuEvent act on it.
     */
    private var targetComment: Comment by state(Comment.empty())
    private var currentVideo: Video by state(Video.empty())
    private var videoSeries: VideoSeries by state(VideoSeries.empty())
    /**
     * Progress value that onPrepared turns into a seek position through
     * Video.getOnGoingMoviePosition.
     */
    private var movieProgress: BigDecimal by state(BigDecimal.ZERO)

    private var currentSortType: CommentSortType by state(CommentSortType.RECOMMENDED)
    /**
     * Both ids stay 0 in online mode; they are read only from the offline launch extras.
     */
    private var movieSeriesId: Long by state(0L)
    private var movieId: Long by state(0L)
    /**
     * 0 means the next post is a new comment; a nonzero id, set by the edit menu row, makes the
     * post an edit of that comment. It is reset to 0 after each post.
     */
    private var editTargetCommentId: Long by state(0L)
    private var settings: VideoSeriesSetting by state(VideoSeriesSetting.default())
    /**
     * Resolved once, on first use by a share action, from the series type at that moment.
     */
    private val hashtag by lazy {
        if (videoSeries.type == VideoSeriesType.MOOC) getString(R.string.hashtag_mooc)
        else getString(R.string.hashtag)
    }

    private lateinit var adapter: VideoDetailAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var smoothScroller: LinearSmoothScroller
    private lateinit var popupContent: View
    private lateinit var popupWindow: PopupWindow
    /**
     * Created on the first call to getLifecycle, not in onCreate.
     */
    internal lateinit var registry: LifecycleRegistry

    /**
     * Set only by changeLayoutScreenSize from the current orientation.
     */
    private var isFullScreen = false
    /**
     * Toggled by managePopupShadow; it has to stay in step with the shadow view's visibility.
     */
    private var isShowingPopupShadow = false
    /**
     * Starts true, turns false for an offline launch, and can turn true again through the list's
     * retry callback.
     */
    private var isOnline: Boolean = true
    /**
     * Set by getMovieUri when the chosen source is a downloaded file; it decides whether a quality
     * change needs confirmation.
     */
    private var isUsingLocalResource = false
    /**
     * Set when the paywall is hit in full screen, so the guidance screen opens only after the
     * layout has returned to portrait.
     */
    private var onShowingGuidance = false
    private var currentPlaybackRate: PlayBackRateType = PlayBackRateType.NORMAL

    /**
     * Downloads of this series. Online playback prefers a matching local file from this list over
     * streaming.
     */
    private var downloadVideosList: List<DownloadVideo> = emptyList()
    /**
     * Non-empty only in offline mode. When non-empty, it decides currentMovieId and the preview
     * URL.
     */
    private var downloadVideo: DownloadVideo = DownloadVideo.empty()

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context with ViewPump so layout inflation passes through its interceptors; a
        // null context is passed through unchanged.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)

        // Restoring comes first because initArguments reads the intent only when there is no saved
        // state, leaving the restored values in place.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()
        initBus()

        // Online chain: getDownloadMovies → onGetDownloadMovies → getSettings →
        // onGetAutoPlaySetting, which creates and starts the player. Offline chain:
        // getDownloadMovie → onGetDownloadMovie.
        if (isOnline) {
            // fetch download movies
            presenter.getDownloadMovies(videoSeriesId = videoSeries.id)

            // online bootstrapping (data fetch stage)
            getInitialData()
            presenter.sendTrackingBrowse(currentMovieId())
        } else {
            presenter.getDownloadMovie(videoId = movieId)
            adapter.addOffline()
        }

        // Lets the screen follow the user's rotation; rotation reaches changeLayoutScreenSize
        // through onConfigurationChanged.
        setRequestOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Writes the state(...) properties so restoreInstanceState can read them back in onCreate.
        saveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()

        moocPlayer.onPause()
        // Also stops the presenter's seek timer, not only the player.
        pausePlayer()
    }

    override fun onResume() {
        super.onResume()

        moocPlayer.onResume()
        // In free-viewing mode resumePlayer does nothing, so the video does not start on its own.
        // Background audio is stopped so it does not play alongside the video.
        resumePlayer()
        AudioPlayerService.stop(this)
    }

    override fun onStop() {
        super.onStop()

        // Stop tracking is sent only online, with the player's position at that moment.
        if (isOnline) {
            presenter.sendTrackingStop(
                id = currentMovieId(),
                duration = moocPlayer.getDuration(),
                position = moocPlayer.getCurrentPosition()
            )
        }
    }

    override fun onDestroy() {
        // Progress is sent before the player is stopped, while it can still report its position.
        // The presenter is released next, and the sort popup is dismissed in case it is still
        // showing.
        sendProgress()
        stopPlayer()
        presenter.onDestroy()
        popupWindow.dismiss()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the player layout for the new orientation.
        changeLayoutScreenSize()
    }

    override fun showProgress() {
        // Skips the centre spinner while the pull-to-refresh indicator is already showing, so only
        // one indicator is visible.
        if (!swipeRefresh.isProgressShown) {
            progress.show()
        }
    }

    override fun hideProgress() {
        progress.gone()
        swipeRefresh.hideProgress()
    }

    /**
     * Also reached from the error retry and from doRefresh. Offline, it only hides the sticky sort
     * header.
     */
    override fun onRefresh() {
        dummyHeaderContainer.hide()
        if (isOnline) {
            getInitialData()
        }
    }

    /**
     * The pair holds the series page first and the first comment page second.
     */
    override fun initList(initialData: Pair<Paginatable<VideoSeries>, Paginatable<Comment>>) {
        hideProgress()
        adapter.initList(initialData)
    }

    /**
     * needAdd true increments the reaction count for that symbol; false decrements it.
     */
    override fun setCommentReaction(commentId: Long, symbol: String, needAdd: Boolean) {
        adapter.manipulateCommentReaction(
            commentId = commentId,
            symbol = symbol,
            increment = needAdd
        )
    }

    /**
     * Returns the activity's own registry, creating it on first use so that bindLifecycle
     * observers attach to it.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = LifecycleRegistry(this)
        }
        return registry
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun addComment(pagingData: Paginatable<Comment>) {
        // Pages whose models are null are ignored.
        if (pagingData.models != null) {
            adapter.addComments(pagingData)
        }
    }

    override fun onFailed(error: HttpErrorResponse) {
        // Shows the error on the root view, forwards the generic error to the list, and uses
        // onRefresh as the retry action.
        showError(activityMovieDetail, error, { adapter.showGenericError(it) }, { onRefresh() })
    }

    /**
     * Only non-members are sent to guidance. In full screen the screen first rotates back, and
     * changeLayoutScreenSize opens guidance 500 ms after the layout change.
     */
    override fun onClickPayWall() {
        if (!manager.isAcademiaUser()) {
            if (isFullScreen) {
                onShowingGuidance = true
                onClickScreenSize()
            } else {
                showGuidance()
            }
        }
    }

    override fun doRefresh() {
        onRefresh()
    }

    /**
     * Last step of the online startup chain; the player is created only once the settings, and so
     * the auto-play setting, are known.
     */
    override fun onGetAutoPlaySetting(setting: VideoSeriesSetting) {
        this.settings = setting
        initPlayer()
        startPlayer()
    }

    override fun onGetDownloadMovies(videos: List<DownloadVideo>) {
        // Stored before asking for settings so that getMovieUri can pick a local file when the
        // player starts.
        downloadVideosList = videos
        presenter.getSettings()
    }

    /**
     * Offline counterpart of onGetAutoPlaySetting: the download record is needed before a URI
     * exists.
     */
    override fun onGetDownloadMovie(video: DownloadVideo) {
        downloadVideo = video
        initPlayer()
        startPlayer()
    }

    /**
     * Toggles by the player's current state. Tracking is sent after the state change, with the
     * position at that moment.
     */
    override fun onClickPlayAndPose() {
        if (moocPlayer.isPlaying()) {
            pausePlayer()
            if (isOnline) {
                presenter.sendTrackingPause(
                    id = currentMovieId(),
                    duration = moocPlayer.getDuration(),
                    position = moocPlayer.getCurrentPosition()
                )
            }
        } else {
            resumePlayer()
            if (isOnline) {
                presenter.sendTrackingPlay(
                    id = currentMovieId(),
                    duration = moocPlayer.getDuration(),
                    position = moocPlayer.getCurrentPosition()
                )
            }
        }
    }

    override fun onClose() {
        // The activity finishes first; the tracking call still reads the player, which is released
        // later in onDestroy.
        finish()
        if (isOnline) {
            presenter.sendTrackingClose(
                id = currentMovieId(),
                duration = moocPlayer.getDuration(),
                position = moocPlayer.getCurrentPosition()
            )
        }
    }

    /**
     * Hides the keyboard, then flips orientation; the resulting configuration change does the
     * actual layout switch.
     */
    override fun onClickScreenSize() {
        this.hideKeyboard()
        if (isFullScreen) {
            // The portrait request turns the screen upright, and the following USER request lifts
            // the lock again so later rotation still follows the user. The landscape branch stays
            // locked to sensor landscape until this button is used again.
            setRequestOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
            setRequestOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
            if (isOnline) {
                presenter.sendTrackingWindowed(id = currentMovieId())
            }
        } else {
            setRequestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            if (isOnline) {
                presenter.sendTrackingFullScreen(id = currentMovieId())
            }
        }
    }

    override fun onClickPlaybackRate() {
        // Preselects the stored rate by its enum ordinal; the chosen position goes to
        // switchPlaybackRate.
        showSingleSelectCheckDialog(
            itemsId = R.array.on_demand_video_controller_playback_rate_menu_list,
            selectedItemPos = manager.playbackRate.ordinal,
            callback = { switchPlaybackRate(it) }
        )
    }

    override fun onStartTrackingTouch() {
        if (isOnline) {
            // Records the position from before the seek begins.
            presenter.sendTrackingSeek(
                id = currentMovieId(),
                duration = moocPlayer.getDuration(),
                position = moocPlayer.getCurrentPosition()
            )
        }
    }

    override fun onStopTrackingTouch(seekTime: Long) {
        // Recomputes which episode buttons to show once the seek ends.
        moocPlayer.initEpisodeControllerLayout(state = getEpisodeState())
    }

    override fun onForward() {
        // Ignored once the activity is finishing, so no new episode is loaded while closing.
        if (!isFinishing) {
            forwardMovieSeriesEpisode()
        }
    }

    override fun onRewind() {
        rewindMovieSeriesEpisode()
    }

    override fun onReplay() {
        moocPlayer.initEpisodeControllerLayout(state = getEpisodeState())
    }

    override fun onPick() {
        gotoPick()
    }

    override fun onTweet() {
        gotoTwitterShare()
    }

    override fun onFb() {
        gotoFacebookShare()
    }

    override fun onPrepared() {
        // Offline, progress comes from the downloaded record instead of the launch arguments.
        if (!isOnline) {
            movieProgress = downloadVideo.progress
        }

        // A video marked FINISHED starts again from the beginning instead of from its stored
        // progress.
        if (movieProgress > BigDecimal.ZERO && currentVideo.viewing == ViewingStateType.FINISHED) {
            // 視聴完了の場合Playerのprogressは0%から
            movieProgress = BigDecimal.ZERO
        }

        // Non-members with a free-viewing range start at the range's beginning; everyone else
        // resumes at the position derived from movieProgress and the player's duration.
        moocPlayer.seekTo(
            if (needFreeViewablePlay()) {
                currentVideo.freeViewing.begin
            } else {
                Video.getOnGoingMoviePosition(
                    progress = movieProgress.toFloat(),
                    total = moocPlayer.getDuration()
                )
            }
        )
    }

    override fun onCompleted() {
        if (isOnline) {
            // The next-episode overlay is considered only online, and the call passes whether the
            // comment field lacks focus.
            moocPlayer.showNextEpisodeLayoutIfNeeded(!inputEdit.hasFocus())
        }
    }

    override fun onClickMenu() {
        // Online, the menu covers the video and its series; offline, it covers only the download
        // record. The chosen row comes back later as a ContextMenuEvent.
        if (isOnline) {
            ContextMenuDialogFragment.create(
                ContextMenuParam(
                    type = ContextMenuParam.ContextMenuType.VIDEO,
                    video = currentVideo,
                    series = videoSeries
                )
            ).showDialog(supportFragmentManager)
        } else {
            ContextMenuDialogFragment.create(
                ContextMenuParam(
                    type = ContextMenuParam.ContextMenuType.VIDEO_OFFLINE,
                    downloadVideo = downloadVideo
                )
            ).showDialog(supportFragmentManager)
        }
    }

    override fun onError() {
        activityMovieDetail.showError(getString(R.string.video_error))
    }

    override fun updateSeek() {
        moocPlayer.updateSeek()
    }

    private fun initPresenter() {
        presenter = VideoDetailPresenter(this)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // Only a fresh start reads the intent; after recreation the restored state is used
        // instead.
        if (savedInstanceState == null) {
            intent?.let { intent ->
                movieSeriesId = intent.getLongExtra(KEY_MOVIE_SERIES_ID, 0)
                movieId = intent.getLongExtra(KEY_MOVIE_ID, 0)

                // online
                if (movieSeriesId == 0L || movieId == 0L) {
                    videoSeries = intent.getParcelableExtra(KEY_MOVIE_SERIES)
                        ?: VideoSeries.empty()
                    currentVideo = intent.getParcelableExtra(KEY_CURRENT_MOVIE)
                        ?: Video.empty()
                    // A play time left in VideoPlayTimeMap by background audio for this video wins
                    // over the server's progress and is converted to progress using the video's
                    // duration. At this point downloadVideo is still empty, so currentMovieId is
                    // currentVideo.id.
                    movieProgress =
                        if (VideoPlayTimeMap.getTime(currentMovieId()) == 0L) {
                            currentVideo.progress
                        } else {
                            getMovieProgress(
                                VideoPlayTimeMap.getTime(
                                    currentMovieId()
                                ), currentVideo.duration
                            )
                        }
                } else {
                    isOnline = false
                }
            }
        }
    }

    /**
     * Also run again by switchAnotherEpisode on every episode change.
     */
    private fun initUIComponents() {
        var prev = 0
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays;
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping during playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // prev lives in this closure across layouts. When the covered height drops under
        // Constants.KEYBOARD_HEIGHT_DIFF and differs from the last value, the keyboard is treated
        // as closed and the compact footer returns.
        window.decorView.rootView.addOnGlobalLayoutListener { decorView ->
            val r = Rect()
            decorView.getWindowVisibleDisplayFrame(r)

            // The covered height is the decor height minus the visible frame, for example 2000 −
            // 1200 = 800 while the keyboard is up.
            val heightDiff = decorView.height - (r.bottom - r.top)
            if (heightDiff < Constants.KEYBOARD_HEIGHT_DIFF && heightDiff != prev) {
                commentInput.gone()
                inputFooter.show()
            }
            prev = heightDiff
        }

        with(inputEdit) {
            // The touch goes to the view first, then the cursor is moved to the end so typing
            // always appends. Returning true consumes the event.
            setOnTouchListener { v, event ->
                v.onTouchEvent(event)
                inputEdit.setSelection(inputEdit.text.length)
                true
            }

            // Gaining focus cancels a running next-episode countdown so it does not switch videos
            // while the user types.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) moocPlayer.stopNextEpisodeProgressIfNeeded()
            }
        }

        initSwipeRefresh()
        initList()
        initOtherLayout()
    }

    private fun initBus() {
        // Each subscription is bound to the activity lifecycle and delivered on the main thread,
        // because the handlers touch views.
        bus.toFilteredObservable(ContextMenuEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = { handleContextMenuEvent(it as ContextMenuEvent) })

        bus.toFilteredObservable(PickCompleteEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = { showPickCompleteToast() })

        bus.toFilteredObservable(DownloadMenuEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = { handleDownloadMenuEvent(it as DownloadMenuEvent) })
    }

    private fun initSwipeRefresh() {
        // Pull-to-refresh works only online; offline, the listener is removed and any running
        // indicator is cleared.
        if (isOnline) {
            swipeRefresh.setOnRefreshListener(this)
            swipeRefresh.isEnabled = true
        } else {
            swipeRefresh.setOnRefreshListener(null)
            swipeRefresh.isRefreshing = false
            swipeRefresh.isEnabled = false
        }
    }

    private fun initList() {
        val layoutManager = CustomScrollToTopLayoutManager(this)

        recyclerView = list
        adapter = VideoDetailAdapter(this, layoutManager).apply {
            // Opens the sort popup beside the header's sort icon, offset horizontally by the
            // icon's width. Calling rowStateHandler with the current type only refreshes the check
            // marks and triggers no reload.
            setSortClickCallback { view ->
                managePopupShadow()
                view?.let {
                    popupWindow.showAsDropDown(it, it.width, 0)
                    rowStateHandler(currentSortType)
                }
            }
            // Loads the requested comment page with the current sort order.
            setOnLoadMoreCallback { page ->
                presenter.loadComment(
                    seriesId = videoSeries.id,
                    videoId = currentMovieId(),
                    param = PageRequestParam(page),
                    sortType = currentSortType
                )
            }
            // reacted == true removes the user's reaction; false or null adds one with the
            // reaction's symbol.
            setReactionClickCallback { commentId, reaction ->
                if (reaction.reacted == true) {
                    presenter.deleteCommentReaction(
                        seriesId = videoSeries.id,
                        videoId = currentMovieId(),
                        commentId = commentId,
                        reaction = reaction
                    )
                } else {
                    presenter.postCommentReaction(
                        seriesId = videoSeries.id,
                        videoId = currentMovieId(),
                        commentId = commentId,
                        symbol = reaction.symbol
                    )
                }
            }
            // The tapped comment is kept in targetComment so the menu rows can act on it; the
            // user's own comments get the COMMENT_MINE menu.
            setMenuClickCallback { comment ->
                this@VideoDetailActivity.targetComment = comment
                ContextMenuDialogFragment.create(
                    ContextMenuParam(
                        type = if (comment.user?.isSelf(manager) == true) {
                            ContextMenuParam.ContextMenuType.COMMENT_MINE
                        } else {
                            ContextMenuParam.ContextMenuType.COMMENT_OTHER
                        },
                        comment = comment
                    )
                ).showDialog(supportFragmentManager)
            }
            setUserClickCallback { user, containerView ->
                ProfileActivity.start(
                    this@VideoDetailActivity,
                    user,
                    containerView
                )
            }
            // Re-checks connectivity. If it is online now, the screen switches into online mode:
            // input shown, refresh enabled, offline row removed, data fetched.
            setOnClickRetryCallback {
                this@VideoDetailActivity.isOnline = this@VideoDetailActivity.isOnline()
                if (this@VideoDetailActivity.isOnline) {
                    commentInputLayout.show()
                    initSwipeRefresh()
                    this.removeOffline()
                    getInitialData()
                }
            }

            // Mirrors the list's sort header in a fixed container while the real header is
            // scrolled away.
            setDummySortHeaderCallback { isHeader ->
                if (isHeader) {
                    dummyHeaderContainer.show()
                } else {
                    dummyHeaderContainer.hide()
                }
            }

            setOnClickSeriesCallback {
                VideoSeriesActivity.start(this@VideoDetailActivity, it.id)
            }
        }

        with(list) {
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            // Smooth scrolls snap the target row to the top of the list.
            smoothScroller = object : LinearSmoothScroller(this.context) {
                override fun getVerticalSnapPreference(): Int = SNAP_TO_START
            }
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Any scroll cancels a running next-episode countdown.
                    moocPlayer.stopNextEpisodeProgressIfNeeded()
                }
            })
            this.layoutManager = layoutManager
            adapter = this@VideoDetailActivity.adapter
            // The decoration draws the sticky header using the adapter's header information.
            addItemDecoration(
                KmHeaderItemDecoration(
                    this@VideoDetailActivity.adapter
                )
            )
        }
    }

    private fun initOtherLayout() {
        // Offline there is no comment input, so the layout is hidden from the start.
        if (!isOnline) {
            commentInputLayout.gone()
        }

        initSortPopUp()

        textCount.text = COMMENT_MAX_LENGTH.toString()
        videoTitle.text = if (!videoSeries.isEmpty() && !videoSeries.isSingleEpisode()) {
            "${videoSeries.getIndex(currentVideo)}/${videoSeries.videos.size}　${currentVideo.title}"
        } else {
            currentVideo.title
        }

        videoCloseButton.setOnNotTwiceClickListener {
            finish()
        }

        inputEdit.addTextChangedListener(this)

        // editTargetCommentId decides between posting and editing. The field is cleared and the
        // edit id reset after the text has been handed to the presenter.
        postButton.setOnNotTwiceClickListener {
            presenter.processingPostButtonTouch(
                seriesId = videoSeries.id,
                videoId = currentMovieId(),
                commentId = editTargetCommentId,
                comment = inputEdit.text.toString()
            )
            disAppearInputLayout()
            editTargetCommentId = 0
        }

        // Only members can open the input; for others the footer does nothing.
        inputFooter.setOnNotTwiceClickListener {
            if (manager.isAcademiaUser()) {
                adapter.scrollToCommentSection(recyclerView)
                appearInputLayout()
            }
        }

        // Same behaviour as the list header's sort icon, for the sticky copy.
        dummyHeaderContainer.findViewById<ImageView>(R.id.sortIcon).setOnNotTwiceClickListener { view ->
            managePopupShadow()
            view?.let {
                popupWindow.showAsDropDown(it, it.width, 0)
                rowStateHandler(currentSortType)
            }
        }

        checkCanPost()
    }

    private fun initSortPopUp() {
        // ACTION_DOWN picks the row, ACTION_UP or ACTION_CANCEL closes the popup; every event is
        // consumed.
        val onRowSelectListener = View.OnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> selectHandler(v.id)

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> popupWindow.dismiss()

                else -> {
                    // do nothing
                }
            }

            true
        }

        popupWindow = PopupWindow(this)
        popupContent = LayoutInflater.from(this).inflate(R.layout.sort_pop_up, null)
            .apply {
                recommendArea.setOnTouchListener(onRowSelectListener)
                newestArea.setOnTouchListener(onRowSelectListener)
            }

        with(popupWindow) {
            contentView = popupContent
            height = WindowManager.LayoutParams.WRAP_CONTENT
            // 150 dp converted to pixels for the current display density.
            width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                150.0f,
                resources.displayMetrics
            ).toInt()
            // Touches outside close the popup, and being focusable lets it take key events such as
            // back.
            isOutsideTouchable = true
            isFocusable = true
            isTouchable = true
            setBackgroundDrawable(
                ColorDrawable(ContextCompat.getColor(applicationContext, R.color.acTransparent))
            )
            // Each dismissal toggles the shadow back off, pairing with the toggle done when the
            // popup opens.
            setOnDismissListener { managePopupShadow() }
        }
    }

    private fun getInitialData() {
        // The sticky header is hidden until the reloaded list reports its header state again.
        dummyHeaderContainer.hide()

        presenter.getInitialData(
            seriesId = videoSeries.id,
            videoId = currentMovieId(),
            sortType = currentSortType
        )
    }

    private fun selectHandler(@IdRes id: Int) {
        when (id) {
            R.id.recommendArea -> {
                rowStateHandler(CommentSortType.RECOMMENDED)
            }

            R.id.newestArea -> {
                rowStateHandler(CommentSortType.NEWER)
            }
        }
    }

    /**
     * Updates the check marks, and reloads comments only when the sort type actually changes;
     * reselecting the same row fetches nothing.
     */
    private fun rowStateHandler(sortType: CommentSortType) {
        val prev = currentSortType
        currentSortType = sortType
        when (sortType) {
            CommentSortType.RECOMMENDED -> {
                popupContent.recommendCheck.show()
                popupContent.newestCheck.hide()
            }

            CommentSortType.NEWER -> {
                popupContent.recommendCheck.hide()
                popupContent.newestCheck.show()
            }

            else -> {
                // do nothing
            }
        }

        if (prev != currentSortType) {
            getInitialData()
        }
    }

    private fun initPlayer() {
        // Episode controls are set up only online, because offline there is no series list to step
        // through.
        if (isOnline) {
            moocPlayer.initVideoPlayer(
                listener = this,
                type = MovieType.ON_DEMAND,
                setting = settings
            )
            updateEpisodeControlUi()
        } else {
            moocPlayer.initVideoPlayer(
                listener = this,
                type = MovieType.OFFLINE,
                setting = settings
            )
        }
    }

    /**
     * A plain toggle, not a set, so callers must pair it: once when the popup opens and once in
     * the dismiss listener.
     */
    private fun managePopupShadow() {
        if (isShowingPopupShadow) {
            contentShadow.gone()
        } else {
            contentShadow.show()
        }
        isShowingPopupShadow = !isShowingPopupShadow
    }

    private fun changeLayoutScreenSize() {
        when {
            isOrientationLandscape -> {
                isFullScreen = true
                moocPlayer.changeLayoutState(isFullScreen = true)
                setLandFullScreenLayout(animate = false)
            }

            else -> {
                isFullScreen = false
                moocPlayer.changeLayoutState(isFullScreen = false)
                setPortNormalLayout(animate = false)
            }
        }

        // Guidance is delayed by 500 ms so it opens after the portrait layout has been applied.
        if (onShowingGuidance) {
            Handler().postDelayed(
                {
                    showGuidance()
                    onShowingGuidance = false
                },
                500
            )
        }
    }

    private fun setLandFullScreenLayout(animate: Boolean) {
        showStatusBar(false)
        val size = getRealDisplaySize()

        // Portrait mode's sizes are reversed.
        // NOTE: WIDTH_RATIO = 16, HEIGHT_RATIO = 9
        val containerHeight = size.y / HEIGHT_RATIO * WIDTH_RATIO
        val margin: Float =
            if (size.x - containerHeight > 0) ((size.x - containerHeight) / 2).toFloat() else 0f

        // Only animated when asked; the rotation path passes false.
        if (animate) activityMovieDetail.beginDelayedTransition()
        closeArea.gone()
        videoPlayerContent.gone()
        commentInputLayout.gone()
        videoControllerMenu.gone()

        // Zero width and height make the player match its constraints, so the ConstraintSet below
        // decides its size.
        moocPlayer.layoutParams
            .apply {
                if (this is ConstraintLayout.LayoutParams) {
                    moocPlayer.layoutParams = ConstraintLayout.LayoutParams(
                        0,
                        0
                    )
                }
            }

        ConstraintSet()
            .apply {
                clone(activityMovieDetail)
                connect(moocPlayer.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin.toInt())
                connect(moocPlayer.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin.toInt())
                connect(
                    moocPlayer.id,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP
                )
                connect(
                    moocPlayer.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
            }.applyTo(activityMovieDetail)

        moocPlayer.toggleConfiguration(isFullScreen = true)
        // The background shows when the stored quality is sound-only.
        moocPlayer.showHideBackground(VideoQualityType.of(kvs.userDomestic.quality) == VideoQualityType.SOUND)
    }

    /**
     * Restores the portrait layout: controls visible, comment input only online, and the player
     * full width with wrapped height below closeArea.
     */
    private fun setPortNormalLayout(animate: Boolean) {
        showStatusBar(true)
        if (animate) activityMovieDetail.beginDelayedTransition()
        closeArea.show()
        videoPlayerContent.show()
        if (isOnline) {
            commentInputLayout.show()
        }
        videoControllerMenu.show()

        moocPlayer.layoutParams
            .apply {
                (this as? ConstraintLayout.LayoutParams)?.let {
                    moocPlayer.layoutParams = ConstraintLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    it.setMargins(0, 0, 0, 0)
                }
            }

        ConstraintSet()
            .apply {
                clone(activityMovieDetail)
                connect(
                    moocPlayer.id,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START
                )
                connect(
                    moocPlayer.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
                )
                connect(
                    moocPlayer.id,
                    ConstraintSet.TOP,
                    closeArea.id,
                    ConstraintSet.BOTTOM
                )
            }.applyTo(activityMovieDetail)

        moocPlayer.toggleConfiguration(isFullScreen = false)
        moocPlayer.showHideBackground(VideoQualityType.of(kvs.userDomestic.quality) == VideoQualityType.SOUND)
    }

    private fun startPlayer() {
        // The preview uses the low-quality stream online or the downloaded file offline. Nothing
        // starts when getMovieUri returns null.
        val videoUri = if (downloadVideo.isEmpty()) currentVideo.urls.low else downloadVideo.movieUrl
        getMovieUri()?.let {
            moocPlayer.startExoPlayer(
                facade = imageFacade,
                uri = it,
                previewUrl = videoUri,
                thumbnailUrl = currentVideo.thumbnailImageUrl,
                freeViewing = if (needFreeViewablePlay()) {
                    currentVideo.freeViewing
                } else {
                    VideoFreeViewing.empty()
                }
            )
            moocPlayer.showHideBackground(VideoQualityType.of(kvs.userDomestic.quality) == VideoQualityType.SOUND)
            // Re-applies the rate stored on the user manager, so it carries over between videos.
            moocPlayer.switchPlaybackRate(playBackRateType = manager.playbackRate)
            moocPlayer.updatePlaybackRateLabel(type = manager.playbackRate)
            VideoPlayTimeMap.clear()
        }
        // Play time saved by background audio has already been used by initArguments, so it is
        // cleared.
        VideoPlayTimeMap.clear()
    }

    private fun needFreeViewablePlay(): Boolean {
        // True for non-members when the video has a free-viewing range; that range limits playback
        // and its start point.
        return !manager.isAcademiaUser() && !currentVideo.freeViewing.isEmpty()
    }

    private fun resumePlayer() {
        // In free-viewing mode neither the seek timer nor playback is resumed automatically.
        if (!needFreeViewablePlay()) {
            presenter.startSeekTimer()
            moocPlayer.playExoPlayer()
        }
    }

    private fun stopPlayer() {
        moocPlayer.stopExoPlayer()
    }

    private fun updateMovieQuality() {
        // Ignores the local copy so the newly chosen streaming quality actually applies. The
        // stored rate is re-applied after the source changes.
        getMovieUri(isIgnoreLocalResource = true)?.let {
            moocPlayer.updateMovieQuality(it)
            moocPlayer.switchPlaybackRate(playBackRateType = manager.playbackRate)
        }
        moocPlayer.showHideBackground(VideoQualityType.of(kvs.userDomestic.quality) == VideoQualityType.SOUND)
    }

    private fun sendProgress() {
        // Whether anything is sent is left to the presenter, which receives the mode flags with
        // the position and duration.
        presenter.sendProgressIfNeeded(
            seriesId = videoSeries.id,
            videoId = currentMovieId(),
            current = moocPlayer.getCurrentPosition().toLong(),
            total = moocPlayer.getDuration(),
            isOnline = isOnline,
            isUsingLocalResource = isUsingLocalResource
        )
    }

    private fun pausePlayer() {
        // The seek timer is stopped together with playback so it does not tick while paused.
        presenter.stopSeekTimer()
        moocPlayer.pauseExoPlayer()
    }

    private fun setLengthCount(lengthCount: Int) {
        // For example, 289 characters use the normal format, 290 to 300 the caution format, and
        // 301 or more the alert format. The last two are HTML-formatted.
        when {
            lengthCount < COMMENT_CAUTION_LENGTH -> {
                textCount.text = getString(R.string.format_comment_count, lengthCount, COMMENT_MAX_LENGTH)
            }

            COMMENT_CAUTION_LENGTH <= lengthCount && COMMENT_MAX_LENGTH >= lengthCount -> {
                textCount.text =
                    getString(R.string.format_comment_count_caution, lengthCount, COMMENT_MAX_LENGTH).toHtml()
            }

            else -> textCount.text =
                getString(R.string.format_comment_count_alert, lengthCount, COMMENT_MAX_LENGTH).toHtml()
        }
    }

    private fun checkCanPost() {
        // Posting is allowed for 1 to 300 characters; empty text or more than 300 disables the
        // button.
        val canPost =
            !inputEdit.text.isNullOrEmpty() && inputEdit.text.length <= COMMENT_MAX_LENGTH
        postButton.isEnabled = canPost
    }

    private fun appearInputLayout() {
        commentInput.show()
        inputFooter.gone()
        // Focuses the field and asks the input method to show the keyboard implicitly.
        inputEdit.requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun disAppearInputLayout() {
        this.unFocus()
        this.hideKeyboard()

        // Clearing the text also runs afterTextChanged, which hides the counter and disables the
        // post button.
        inputEdit.setText("")
        commentInput.gone()
        inputFooter.show()
    }

    private fun switchPlaybackRate(position: Int) {
        // Unknown positions fall back to NORMAL. The choice is stored on the user manager, so
        // later videos and startPlayer use it too.
        currentPlaybackRate = when (position) {
            SELECTION_SLOW -> PlayBackRateType.SLOW
            SELECTION_NORMAL -> PlayBackRateType.NORMAL
            SELECTION_ONE_POINT_TWENTY_FIVE -> PlayBackRateType.ONE_POINT_TWENTY_FIVE
            SELECTION_ONE_POINT_FIFTY -> PlayBackRateType.ONE_POINT_FIFTY
            SELECTION_ONE_POINT_SEVENTY_FIVE -> PlayBackRateType.ONE_POINT_SEVENTY_FIVE
            SELECTION_HIGH -> PlayBackRateType.HIGH
            else -> PlayBackRateType.NORMAL
        }

        manager.playbackRate = currentPlaybackRate
        moocPlayer.switchPlaybackRate(currentPlaybackRate)
        moocPlayer.updatePlaybackRateLabel(currentPlaybackRate)

        if (isOnline) {
            presenter.sendTrackingPlaybackRate(
                id = currentMovieId(),
                speed = currentPlaybackRate.rate
            )
        }
    }

    /**
     * Hands playback to AudioPlayerService and closes the screen. The current position is saved in
     * VideoPlayTimeMap first and the video player stopped so that two players never run at once.
     */
    private fun startAudioBackground() {
        if (isOnline) {
            val cloneCurrentVideo = currentVideo
            // MOOC series pass the series and the auto-play setting, EVENT series pass only the
            // series id, and other types do nothing.
            when (videoSeries.type) {
                VideoSeriesType.MOOC -> {
                    val position = moocPlayer.getCurrentPosition()
                    VideoPlayTimeMap.put(
                        movieId = cloneCurrentVideo.id,
                        playTime = position
                    )
                    stopPlayer()
                    AudioPlayerService.startAction(
                        this,
                        AudioPlayable.from(cloneCurrentVideo, videoSeries, settings.autoPlay)
                    )
                    onClose()
                }

                VideoSeriesType.EVENT -> {
                    val position = moocPlayer.getCurrentPosition()
                    VideoPlayTimeMap.put(
                        movieId = cloneCurrentVideo.id,
                        playTime = position
                    )
                    stopPlayer()
                    AudioPlayerService.startAction(
                        this,
                        AudioPlayable.from(cloneCurrentVideo, videoSeries.id)
                    )
                    onClose()
                }

                else -> {
                    // do nothing
                }
            }
        } else {
            // Offline, the download record itself is handed to the audio service.
            val position = moocPlayer.getCurrentPosition()
            VideoPlayTimeMap.put(
                movieId = currentMovieId(),
                playTime = position
            )
            stopPlayer()
            AudioPlayerService.startAction(this, AudioPlayable.from(downloadVideo))
            onClose()
        }
    }

    /**
     * Expects currentVideo to be the new episode already. Views are reset, the old player is
     * stopped before the new one starts, the stored rate is re-applied and the comments are
     * reloaded for the new video.
     */
    private fun switchAnotherEpisode() {
        initUIComponents()
        stopPlayer()
        initPlayer()
        startPlayer()
        switchPlaybackRate(position = manager.playbackRate.ordinal)
        getInitialData()
    }

    private fun forwardMovieSeriesEpisode() {
        sendProgress()
        val nextVideo = getNextMovie()
        // Moves on only when the next video is watchable, by authority or a free-viewing range;
        // otherwise the current video stays.
        if (nextVideo.hasAuthority(manager) || !nextVideo.freeViewing.isEmpty()) {
            currentVideo = nextVideo
            switchAnotherEpisode()
        }
    }

    private fun rewindMovieSeriesEpisode() {
        // Progress for the video being left is sent before currentVideo changes.
        sendProgress()
        currentVideo = getPreviousMovie()
        switchAnotherEpisode()
    }

    /**
     * Looks up the current video with indexOf. With five videos and index 1 the result is
     * videos[2]; at index 4 the result is an empty video. If the current video is not in the list,
     * indexOf gives −1 and the first video is returned.
     */
    private fun getNextMovie(): Video {
        val totalSize = videoSeries.videos.size
        val currentIndex = videoSeries.videos.indexOf(currentVideo)

        return if (currentIndex < totalSize - 1) {
            videoSeries.videos[currentIndex + 1]
        } else {
            Video.empty()
        }
    }

    /**
     * Index 0, or −1 when the current video is missing from the list, gives an empty video.
     */
    private fun getPreviousMovie(): Video {
        val currentIndex = videoSeries.videos.indexOf(currentVideo)

        return if (currentIndex > 0) {
            videoSeries.videos[currentIndex - 1]
        } else {
            Video.empty()
        }
    }

    private fun updateEpisodeControlUi() {
        moocPlayer.initEpisodeControllerLayout(state = getEpisodeState())
        // The next-episode preview is prepared only for members.
        if (manager.isAcademiaUser()) {
            moocPlayer.initNextEpisode(getNextMovie())
        }
    }

    /**
     * A neighbour counts as valid when the user has authority over it or it has a free-viewing
     * range. For a middle episode with both neighbours valid the result is SHOW_BOTH; for the last
     * episode with a valid previous one it is SHOW_REWIND_ONLY; for a non-member with no valid
     * neighbour it is HIDE_BOTH.
     */
    private fun getEpisodeState(): MoocPlayerControllerView.EpisodeState {
        val nextMovie = getNextMovie()
        val nextValid = nextMovie.hasAuthority(manager) || !nextMovie.freeViewing.isEmpty()
        val previousMovie = getPreviousMovie()
        val previousValid =
            previousMovie.hasAuthority(manager) || !previousMovie.freeViewing.isEmpty()

        return when {
            !manager.isAcademiaUser() && !nextValid && !previousValid ->
                MoocPlayerControllerView.EpisodeState.HIDE_BOTH

            !nextMovie.isEmpty() && !previousMovie.isEmpty() && nextValid && previousValid ->
                MoocPlayerControllerView.EpisodeState.SHOW_BOTH

            nextMovie.isEmpty() && !previousMovie.isEmpty() && previousValid ->
                MoocPlayerControllerView.EpisodeState.SHOW_REWIND_ONLY

            previousMovie.isEmpty() && !nextMovie.isEmpty() && nextValid ->
                MoocPlayerControllerView.EpisodeState.SHOW_FORWARD_ONLY

            else ->
                MoocPlayerControllerView.EpisodeState.HIDE_BOTH
        }
    }

    private fun handleContextMenuEvent(event: ContextMenuEvent) {
        // Keeps the status bar hidden while full screen after a menu closes.
        if (isFullScreen) {
            showStatusBar(false)
        }

        when (event.menuType) {
            ContextMenuRow.RowType.VIDEO_QUALITY -> {
                // While a local file plays, the user confirms first, because a new quality means
                // streaming instead of the file.
                if (isUsingLocalResource) {
                    showChangeQualityConfirm()
                } else {
                    ContextMenuDialogFragment.create(
                        ContextMenuParam(
                            type = ContextMenuParam.ContextMenuType.VIDEO_QUALITY,
                            quality = VideoQualityType.of(kvs.userDomestic.quality)
                        )
                    ).showDialog(supportFragmentManager)
                }
            }

            // Returns without muting when the target comment has no user id.
            ContextMenuRow.RowType.COMMENT_MUTE -> presenter.mute(targetId = targetComment.user?.uid ?: return)
            ContextMenuRow.RowType.COMMENT_COPY -> {
                (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("", targetComment.message))
            }
            ContextMenuRow.RowType.COMMENT_REPORT -> {
                SimpleWebView.start(
                    activity = this,
                    uri = Uri.parse("https://help.example/hc/ja/requests/new")
                )
            }

            ContextMenuRow.RowType.COMMENT_EDIT -> {
                // Setting the edit id makes the next post an edit of this comment.
                targetComment.id?.let { editTargetCommentId = it }
                inputEdit.setText(targetComment.message ?: "")
                appearInputLayout()
            }
            ContextMenuRow.RowType.COMMENT_DEL -> {
                targetComment.id?.let {
                    presenter.deleteComment(
                        seriesId = videoSeries.id,
                        videoId = currentMovieId(),
                        commentId = it
                    )
                }
            }

            ContextMenuRow.RowType.ADD_MY_LIST -> presenter.addFavorite(videoSeries)
            ContextMenuRow.RowType.DEL_MY_LIST -> presenter.deleteFavorite(videoSeries)
            ContextMenuRow.RowType.BACKGROUND_PLAY_ON -> startAudioBackground()
            ContextMenuRow.RowType.PICK -> PickActivity.start(this, videoSeries.link)
            ContextMenuRow.RowType.EVENT_VIDEO_SHARING,
            ContextMenuRow.RowType.SERIES_SHARING -> share()
            // Each quality row rebuilds the source through getMovieUri, ignoring any local file.
            ContextMenuRow.RowType.VIDEO_QUALITY_AUTO,
            ContextMenuRow.RowType.VIDEO_QUALITY_HIGH,
            ContextMenuRow.RowType.VIDEO_QUALITY_LOW,
            ContextMenuRow.RowType.VIDEO_QUALITY_SOUND_ONLY -> updateMovieQuality()
            ContextMenuRow.RowType.CANCEL -> {
                if (isFullScreen) {
                    showStatusBar(false)
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    fun handleDownloadMenuEvent(event: DownloadMenuEvent) {
        // Only the background-play row is acted on from the download menu.
        when (event.pair.first) {
            ContextMenuRow.RowType.BACKGROUND_PLAY_ON -> startAudioBackground()
            else -> {
                // do nothing
            }
        }
    }

    private fun share() {
        // An empty series shares the single video; otherwise the series is shared.
        if (videoSeries.isEmpty()) {
            shareFacade(this, Shareable.from(currentVideo))
        } else {
            shareFacade(this, Shareable.from(videoSeries))
        }
    }

    private fun showPickCompleteToast() {
        val toast = Toast(this)
        val layout = layoutInflater.inflate(
            R.layout.toast_pick_complete,
            findViewById<ViewGroup>(R.id.toastContainer)
        )
        toast.view = layout
        toast.duration = Toast.LENGTH_LONG
        // Centred on screen and shifted 100 px upward.
        toast.setGravity(Gravity.CENTER, 0, -100)
        toast.show()
    }

    /**
     * Picks the playback source and records in isUsingLocalResource whether it is a local file.
     * Offline it is always the downloaded file.
     */
    private fun getMovieUri(isIgnoreLocalResource: Boolean = false): String? {
        if (!isOnline) {
            isUsingLocalResource = true
            return downloadVideo.movieUrl
        } else {
            // Online, the current video's URLs are registered for decryption under its id before
            // any source is chosen.
            videoDecryptionParamMap.put(currentVideo.urls, currentVideo.id)
        }

        val localWatchUri =
            if (isIgnoreLocalResource) null else getSpecifiedLocalResourceUri(currentMovieId())
        isUsingLocalResource = !localWatchUri.isNullOrEmpty()

        // Without a local file, the stored quality selects the stream URL.
        return if (localWatchUri.isNullOrEmpty()) {
            when (VideoQualityType.of(kvs.userDomestic.quality)) {
                VideoQualityType.DEFAULT -> currentVideo.urls.default
                VideoQualityType.HIGH -> currentVideo.urls.high
                VideoQualityType.LOW -> currentVideo.urls.low
                VideoQualityType.SOUND -> currentVideo.urls.sound
            }
        } else {
            localWatchUri
        }
    }

    private fun getSpecifiedLocalResourceUri(videoId: Long): String? {
        // First download whose movieId matches, or null when the video is not downloaded.
        val movie = downloadVideosList.firstOrNull {
            it.movieId == videoId
        }
        return movie?.movieUrl
    }

    private fun showChangeQualityConfirm() {
        // On confirmation the quality menu opens with the download quality preselected.
        AlertDialog.Builder(this).apply {
            setMessage(getString(R.string.change_quality_alert))
            setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                ContextMenuDialogFragment.create(
                    ContextMenuParam(
                        type = ContextMenuParam.ContextMenuType.VIDEO_QUALITY,
                        quality = VideoQualityType.of(kvs.userDomestic.downloadQuality)
                    )
                ).showDialog(supportFragmentManager)
                dialog.dismiss()
            }
            setNegativeButton(getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        }.create().show()
    }

    private fun currentMovieId(): Long {
        // The downloaded video's id wins, then the online video's id, and −1 when both are empty.
        return when {
            !downloadVideo.isEmpty() -> downloadVideo.movieId
            !currentVideo.isEmpty() -> currentVideo.id
            else -> -1
        }
    }

    /**
     * PickのWebページを開く
     */
    private fun gotoPick() {
        if (videoSeries.isEmpty()) return
        PickActivity.start(
            this@VideoDetailActivity,
            videoSeries.link
        )
    }

    /**
     * Twitterにシェアする
     */
    private fun gotoTwitterShare() {
        if (videoSeries.isEmpty()) return
        twitterFacade.share(
            this@VideoDetailActivity,
            "${videoSeries.allSpeakersStr} / ${videoSeries.title}",
            videoSeries.link,
            hashtag
        )
    }

    /**
     * Facebookにシェアする
     */
    private fun gotoFacebookShare() {
        if (videoSeries.isEmpty()) return
        // Only the first comma-separated tag is used, with a # prefix; for a value "x,y" that is
        // "#x".
        facebookFacade.share(
            this@VideoDetailActivity,
            videoSeries.link,
            hashTag = hashtag.split(",").map { "#$it" }.firstOrNull() ?: ""
        )
    }

    private fun showGuidance() {
        // The current video id is passed for both id arguments of the upgrade parameter.
        AcademiaGuidanceActivity.start(
            this,
            UpgradeParam(FromType.ON_DEMAND, TriggerType.ON_DEMAND_MOVIE, currentMovieId(), currentMovieId())
        )
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
        // do nothing
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        // do nothing
    }

    override fun afterTextChanged(editable: Editable?) {
        (if (inputEdit.text.isNotEmpty()) textCount.show() else textCount.gone())
        setLengthCount(inputEdit.text.length)
        checkCanPost()
        // Text past 300 characters is selected, for example positions 300 to 305 for 305
        // characters, so the excess stands out.
        if (inputEdit.text.length > COMMENT_MAX_LENGTH) {
            inputEdit.setSelection(COMMENT_MAX_LENGTH, inputEdit.text.length)
        }
    }

    override fun updateFavorite(registered: Boolean) {
        // Keeps the local series in step with the favourite state after add or delete.
        videoSeries = videoSeries.updateFavorite(registered)
    }
}
