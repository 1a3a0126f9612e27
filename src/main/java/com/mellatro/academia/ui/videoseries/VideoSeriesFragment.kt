/*
 * Shows one video series screen. When its view is created it restores saved state, reads the
 * series id and episode number, builds the presenter, checks connectivity once, and wires the
 * buttons and bus subscriptions. It then asks the presenter for either the online series and pick
 * data or the downloaded copy. The presenter answers through the VideoSeriesContract.View methods,
 * which store the data in fields and rebuild the pager and header. The stored isOnline flag
 * decides every later branch: online uses model and settings with VideoSeriesPagerAdapter, while
 * offline uses downloadVideoSeries with OfflineVideoSeriesPagerAdapter and disables the share and
 * favorite buttons.
 */
package com.mellatro.academia.ui.videoseries

import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.viewpager.widget.ViewPager

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.material.tabs.TabLayout
import com.mellatro.academia.R
import com.mellatro.academia.extension.getColorCompat
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.loadBlur
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.setOnceOnGlobalLayoutListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.showError
import com.mellatro.academia.extension.showOfflineSnack
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.MyPick
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.params.VideoSeriesType
import com.mellatro.academia.ui.common.view.AcImageButton
import com.mellatro.academia.ui.common.view.ExpandCollapseTextView
import com.mellatro.academia.ui.common.view.KeepAspectImageView
import com.mellatro.academia.ui.common.widget.CustomCollapsingToolbarLayout
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.ui.pick.PickActivity
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.usecase.FacebookFacade
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.usecase.TwitterFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.PickCompleteEvent
import com.mellatro.academia.util.observer.event.UpdateFavoriteEvent
import com.mellatro.academia.util.observer.event.UpdateViewingMovieEvent
import com.mellatro.academia.util.observer.event.VideoSettingUpdateEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.r0adkll.slidr.model.SlidrInterface
import com.beldavik.rxanimation.animation.AnimationEvent
import com.beldavik.rxanimation.animation.RxAnimation
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import kotlin.math.abs

import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

/**
 * Pikkel by PikkelDelegate supplies state(...), saveInstanceState and restoreInstanceState, so
 * fields declared with state(...) survive recreation through the saved Bundle.
 */
class VideoSeriesFragment : RxFragment(), VideoSeriesContract.View,
    Pikkel by PikkelDelegate() {

    override val kodein by kodein()

    private lateinit var registry: LifecycleRegistry
    /**
     * Casts the fragment's own lifecycle to LifecycleRegistry once and caches it; bindLifecycle
     * adds the presenter's observers to this same registry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!this::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null container nothing is inflated and the fragment gets no view.
        return container?.inflate(R.layout.fragment_video_series)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initPresenter()
        // isOnline is assigned only here in this class, so a screen opened offline keeps its
        // offline layout until it is created again.
        isOnline = requireContext().isOnline()
        // Listeners are bound before any data arrives; the click handlers check model.isEmpty(),
        // so taps made before loading do nothing.
        initUIComponents()
        initBus()

        // Fetch data
        if (isOnline) {
            presenter.fetchVideoSeries(movieSeriesId)
            presenter.fetchMyPick(movieSeriesId)
        } else {
            // Offline, only the downloaded copy is requested; it is rendered when
            // onGetDownloadedMovieSeries receives it.
            presenter.getDownloadedSeries(movieSeriesId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // saveInstanceState writes the state-backed fields (series id, episode number, model,
        // settings, myPick); downloadVideoSeries and isOnline are plain fields and are not saved.
        super.onSaveInstanceState(outState)

        // Save state
        saveInstanceState(outState)
    }

    // VideoSeriesContract.View

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        // The presenter hands in its observers here so they follow this fragment's lifecycle
        // registry.
        lifecycle.addObserver(observer)
    }

    override fun onFailed(error: HttpErrorResponse) {
        // Errors are shown inside the CoordinatorLayout with id container.
        val container = requireView().findViewById<CoordinatorLayout>(R.id.container)
        container.showError(error)
    }

    override fun gotoPick() {
        // An empty model means the series has not loaded yet, and there is no link to pass on.
        if (model.isEmpty()) return

        PickActivity.start(this, model.link)
    }

    override fun gotoTwitterShare() {
        if (model.isEmpty()) return

        // Builds the share text from the speakers and the title; speakers "A, B" and title "Intro"
        // give "A, B / Intro".
        val text = "${model.allSpeakersStr} / ${model.title}"
        twitterFacade.share(requireContext(), text, model.link, hashtag)
    }

    override fun gotoFacebookShare() {
        if (model.isEmpty()) return

        // The hashtag string is split on commas and only the first piece is used, with a '#'
        // added; "x,y" becomes "#x".
        facebookFacade.share(this, model.link, hashTag = hashtag.split(",").map {
            "#$it"
        }.firstOrNull() ?: "")
    }

    override fun updateSeriesByFavorite(model: VideoSeries) {
        // Replaces the model and episode list first, then syncs the star icon without animating
        // it.
        updateSeries(model)
        updateFavorite(model.favorite, false)
    }

    override fun updateFavorite(registered: Boolean, animation: Boolean) {
        // Copies the flag into model so that the favorite click handler, which reads
        // model.favorite, picks add or delete correctly next time.
        model = model.copy(favorite = registered)
        updateFavoriteIcon(registered, animation)
    }

    override fun updatePick(pick: MyPick) {
        myPick = pick
    }

    override fun refreshSeries(model: VideoSeries, settings: VideoSeriesSetting) {
        this.model = model
        this.settings = settings

        // The fields are assigned first because initPager and updateUIComponents read model and
        // settings. The delayed episode start comes last because it indexes model.videos.
        initPager()
        updateUIComponents()
        updateFavorite(model.favorite, false)
        startMovieDetailDelayedIfNeeded()
    }

    override fun updateSeries(model: VideoSeries) {
        this.model = model

        // Update episode list
        requireView().findViewById<ViewPager>(R.id.pager).adapter.let {
            // Only the online adapter has updateEpisode; with the offline adapter or no adapter,
            // the call is skipped.
            if (it is VideoSeriesPagerAdapter) {
                it.updateEpisode(model)
            }
        }
    }

    override fun onGetDownloadedMovieSeries(model: DownloadVideoSeries) {
        // If not online
        downloadVideoSeries = model

        // Offline counterpart of refreshSeries: there is no favorite sync and no delayed episode
        // start.
        initPager()
        updateUIComponents()
    }

    // Privates

    private fun initArguments(savedInstanceState: Bundle?) {
        // Restore only when savedInstanceState is null
        // Otherwise it will get value from restoreInstanceState
        if (savedInstanceState == null) {
            // A missing argument or a null arguments Bundle falls back to 0L for the id and -1 for
            // the episode, and -1 never opens an episode.
            movieSeriesId = arguments?.getLong(KEY_MOVIE_SERIES_ID, 0L) ?: 0L
            movieEpisodeNum = arguments?.getInt(KEY_MOVIE_EPISODE_NUM, -1) ?: -1
        }
    }

    /**
     * State-backed, so a pending episode number is kept across recreation until
     * startMovieDetailDelayedIfNeeded clears it.
     */
    private var movieSeriesId by state(0L)
    private var movieEpisodeNum by state(-1)

    private var model by state(VideoSeries.empty())
    /**
     * Not state-backed; after recreation it is empty again, and onViewCreated requests it again
     * when offline.
     */
    private var downloadVideoSeries = DownloadVideoSeries.empty()
    private var settings by state(VideoSeriesSetting.default())
    private var myPick by state(MyPick.empty())

    private val imageFacade: ImageFacade by instance()
    private val facebookFacade: FacebookFacade by instance()
    private val twitterFacade: TwitterFacade by instance()

    private val bus: RxBus by instance()
    private val manager: AcademiaUserManager by instance()
    private val device: DeviceInfo by instance()

    private var isOnline = true

    /**
     * Evaluated on first access and fixed afterwards. It is read only after the isEmpty guards in
     * the share methods, so model.type is already loaded by then.
     */
    private val hashtag: String by lazy {
        if (model.type == VideoSeriesType.MOOC) {
            requireContext().getString(R.string.hashtag_mooc)
        } else {
            requireContext().getString(R.string.hashtag)
        }
    }

    /**
     * Set in initPresenter, which runs before any listener or bus handler can call it.
     */
    private lateinit var presenter: VideoSeriesContract.Presenter

    private fun initPresenter() {
        presenter = VideoSeriesPresenter(this)
    }

    private fun initUIComponents() {

        initShareComponents()
        // Must run after the view exists; it reads the thumbnail and the collapsing toolbar.
        handleSlidrLock()

        if (!isOnline) {
            val container = requireView().findViewById<CoordinatorLayout>(R.id.container)
            // The snack's action starts BootstrapActivity with the flag true.
            container.showOfflineSnack {
                BootstrapActivity.start(this, true)
            }
        }
    }

    /**
     * Each subscription is bound to this fragment's lifecycle and delivered on the main thread,
     * because the handlers touch views. A settings update only replaces the field, which is read
     * the next time initPager builds an online adapter.
     */
    private fun initBus() {
        // Apply updated settings
        bus.toFilteredObservable(VideoSettingUpdateEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = {
                    settings = (it as VideoSettingUpdateEvent).settings
                })

        // Notify pick result
        bus.toFilteredObservable(PickCompleteEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = {
                    showPickCompleteToast()
                })

        // Notify movie update event
        bus.toFilteredObservable(UpdateViewingMovieEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = {
                    if (isOnline) {
                        // Update movie
                        updateSeriesIfNeeded((it as UpdateViewingMovieEvent).movieId)
                    } else {
                        // Update offline episode list
                        requireView().findViewById<ViewPager>(R.id.pager).adapter.let {
                            // Offline, the offline adapter refreshes itself. Online,
                            // updateSeriesIfNeeded first checks that the movie belongs to this
                            // series.
                            if (it is OfflineVideoSeriesPagerAdapter) {
                                it.updateEpisodeOffline()
                            }
                        }
                    }
                })

        // Notify favorite changed
        bus.toFilteredObservable(UpdateFavoriteEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = {
                    presenter.updateVideoSeriesByFavorite(movieSeriesId)
                })
    }

    private fun showPickCompleteToast() {
        // A custom toast layout is centred on screen, with a y offset of -100 that moves it up
        // from the centre.
        val toast = Toast(requireContext())
        val container = activity?.findViewById<ViewGroup>(R.id.toastContainer)
        toast.view = layoutInflater.inflate(R.layout.toast_pick_complete, container)
        toast.duration = Toast.LENGTH_LONG
        toast.setGravity(Gravity.CENTER, 0, -100)
        toast.show()
    }

    private fun updateUIComponents() {

        if (isOnline) {
            // The blur radius of 30 is converted by toPixel using the device info before it is
            // passed to loadBlur.
            requireView().findViewById<ImageView>(R.id.thumbnailBg).loadBlur(imageFacade, model.thumbnailSmall, 30.toPixel(device))
            requireView().findViewById<KeepAspectImageView>(R.id.thumbnail).load(imageFacade, model.thumbnailLarge)
            requireView().findViewById<ExpandCollapseTextView>(R.id.description).findViewById<TextView>(R.id.expandableText).let {
                it.textSize = 14F
                it.text = model.description
                it.setTextIsSelectable(false)
                it.setTextColor(requireContext().getColorCompat(R.color.acTextColorMain))
                // Keeps the existing extra spacing and sets the line-height multiplier to 1.5.
                it.setLineSpacing(it.lineSpacingExtra, 1.5F)
            }
            requireView().findViewById<ExpandCollapseTextView>(R.id.description).refresh()
            // A series the user is already watching gets the resume title; otherwise it gets the
            // start title.
            requireView().findViewById<TextView>(R.id.playButtonTitle).text =
                if (model.isViewing) getString(R.string.video_series_auto_play_button_resume_title)
                else getString(R.string.video_series_auto_play_button_title)

            // Bind button click
            requireView().findViewById<Button>(R.id.playButton).setOnNotTwiceClickListener {
                gotoLatestMovie()
            }

            // The speaker and title rows are filled only for EVENT series.
            updateTitleIfNeeded(model)
        } else {
            // Image
            requireView().findViewById<KeepAspectImageView>(R.id.thumbnail).setImageBitmap(downloadVideoSeries.largeThumbnail)

            // Description
            requireView().findViewById<ExpandCollapseTextView>(R.id.description).findViewById<TextView>(R.id.expandableText).let {
                it.textSize = 14F
                it.text = downloadVideoSeries.description
                it.setTextIsSelectable(false)
                it.setTextColor(requireContext().getColorCompat(R.color.acTextColorMain))
                it.setLineSpacing(it.lineSpacingExtra, 1.5F)
            }
            requireView().findViewById<ExpandCollapseTextView>(R.id.description).refresh()

            // Disable buttons
            requireView().findViewById<AcImageButton>(R.id.pick).setDisabled()
            requireView().findViewById<AcImageButton>(R.id.tweet).setDisabled()
            requireView().findViewById<AcImageButton>(R.id.share).setDisabled()
            requireView().findViewById<AcImageButton>(R.id.favorite).setDisabled()

            // Hide play button
            requireView().findViewById<ImageView>(R.id.playIcon).gone()
            requireView().findViewById<TextView>(R.id.playButtonTitle).gone()
            requireView().findViewById<Button>(R.id.playButton).gone()

        }
    }

    /**
     * Replaces the pager adapter on each call, so it must run after the data it reads (model and
     * settings, or downloadVideoSeries) is stored.
     */
    private fun initPager() {

        if (isOnline) {
            requireView().findViewById<ViewPager>(R.id.pager).adapter =
                VideoSeriesPagerAdapter(childFragmentManager,
                    requireContext(), model, settings)
        } else {
            requireView().findViewById<ViewPager>(R.id.pager).adapter =
                OfflineVideoSeriesPagerAdapter(downloadVideoSeries.seriesId,
                    childFragmentManager, requireContext())
        }

        // Links the tabs after the adapter is set so they follow its pages.
        requireView().findViewById<TabLayout>(R.id.tab).setupWithViewPager(requireView().findViewById(R.id.pager))
    }

    private fun initShareComponents() {
        // At this point model is still the empty default, so the icon starts with its favorite
        // flag until refreshSeries updates it.
        updateFavoriteIcon(model.favorite, false)

        requireView().findViewById<AcImageButton>(R.id.pick).setOnNotTwiceClickListener {
            gotoPick()
        }

        requireView().findViewById<AcImageButton>(R.id.tweet).setOnNotTwiceClickListener {
            gotoTwitterShare()
        }

        requireView().findViewById<AcImageButton>(R.id.share).setOnNotTwiceClickListener {
            gotoFacebookShare()
        }

        requireView().findViewById<AcImageButton>(R.id.favorite).setOnNotTwiceClickListener {
            if (model.isEmpty()) return@setOnNotTwiceClickListener

            // Favorite toggles on the current flag: favorite leads to delete and not favorite
            // leads to add. updateFavorite keeps this flag current.
            if (model.favorite) {
                presenter.deleteFavorite(model)
            } else {
                presenter.addFavorite(model)
            }
        }
    }

    /**
     * The burst animation runs only when the state becomes favorite and animation is requested;
     * removing a favorite just swaps the icon.
     */
    private fun updateFavoriteIcon(isFavorite: Boolean, animation: Boolean) {
        if (isFavorite) {
            if (animation) {
                startFavoriteAnimation()
            }
            requireView().findViewById<AcImageButton>(R.id.favorite).setIconRes(R.drawable.ic_star)
        } else {
            requireView().findViewById<AcImageButton>(R.id.favorite).setIconRes(R.drawable.ic_star_border)
        }
    }

    private fun updateTitleIfNeeded(model: VideoSeries) {
        // Other series types leave the speaker and title views as they are.
        if (model.type != VideoSeriesType.EVENT) return

        requireView().findViewById<TextView>(R.id.speakers).show()
        requireView().findViewById<TextView>(R.id.speakers).text = model.allSpeakersStr

        requireView().findViewById<TextView>(R.id.seriesTitle).show()
        requireView().findViewById<TextView>(R.id.seriesTitle).text = model.title
    }

    private fun startFavoriteAnimation() {
        // The overlay icon is shown when the animation starts and hidden when it ends; other event
        // kinds are ignored.
        RxAnimation.events(createAnimation(), requireView().findViewById<ImageView>(R.id.favoriteAnimationIcon))
                .bindToLifecycle(this)
                .subscribeBy(onNext = { event ->
                    when (event.kind()) {
                        AnimationEvent.Kind.START -> {
                            requireView().findViewById<ImageView>(R.id.favoriteAnimationIcon).show()
                        }
                        AnimationEvent.Kind.END -> {
                            requireView().findViewById<ImageView>(R.id.favoriteAnimationIcon).gone()
                        }
                    }
                })
    }

    private fun createAnimation(): Animation {
        // With true, the set's decelerate interpolator applies to both children. Over 500 ms the
        // icon fades from 1.0 to 0.1 alpha while it grows from 0.6x to 1.5x around its centre.
        val anim = AnimationSet(true)
        val fade = AlphaAnimation(1.0f, 0.1f)
        anim.addAnimation(fade)
        val scale = ScaleAnimation(
                0.6f, 1.5f,
                0.6f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        anim.addAnimation(scale)
        anim.duration = 500
        anim.interpolator = DecelerateInterpolator()
        return anim
    }

    /**
     * 0 means the thumbnail's starting screen y has not been recorded yet.
     */
    private var thumbnailPositionY = 0
    private var slidrInterface: SlidrInterface? = null
    private var slidrLocked = false

    private fun handleSlidrLock() {
        // Remember the initial position of the thumbnail
        val thumbnail = requireView().findViewById<KeepAspectImageView>(R.id.thumbnail)
        thumbnail.setOnceOnGlobalLayoutListener {
            val loc = IntArray(2)
            it.getLocationOnScreen(loc)
            // Only the first recorded layout position is kept, and it serves as the "scrolled to
            // top" reference.
            if (thumbnailPositionY == 0) {
                thumbnailPositionY = loc[1]
            }
        }

        // The 8 from SWIPE_FINISH_THRESHOLD is converted by toPixel before it is compared with
        // screen coordinates.
        val swipeFinishThreshold = SWIPE_FINISH_THRESHOLD.toPixel(device)

        // If the host is not VideoSeriesActivity, slidrInterface is null and the lock and unlock
        // calls below do nothing.
        val activity = requireActivity() as? VideoSeriesActivity
        slidrInterface = activity?.slidrInterface
        requireView().findViewById<CustomCollapsingToolbarLayout>(R.id.collapsingToolbar).
            onAttachDrawEvent {
                val loc = IntArray(2)
                thumbnail.getLocationOnScreen(loc)
                // Runs on each toolbar draw event. For example, with a start y of 200 and a
                // threshold of 24, y=210 differs by 10 and leaves swiping enabled, while y=150
                // differs by 50 and locks it. slidrLocked keeps lock and unlock from being called
                // on every draw.
                if (abs(loc[1] - thumbnailPositionY) < swipeFinishThreshold) {
                    // Allow sliding when at top of scroll
                    if (slidrLocked) {
                        slidrInterface?.unlock()
                        slidrLocked = false
                    }
                } else {
                    // Block sliding after scroll down
                    if (!slidrLocked) {
                        slidrInterface?.lock()
                        slidrLocked = true
                    }
                }
            }
    }

    private fun gotoLatestMovie() {
        // Opens the latest movie only if the user has authority for it or it has free viewing
        // data; otherwise the tap does nothing.
        if (model.latestMovie.hasAuthority(manager) ||
            !model.latestMovie.freeViewing.isEmpty()) {
            VideoDetailActivity.start(this, model, model.latestMovie)
        }
    }

    private fun updateSeriesIfNeeded(movieId: Long) {
        // Refetches only when the viewed movie is in this series; an event for id 7 is ignored
        // unless one of model.videos has id 7.
        if (!model.videos.map { it.id }.contains(movieId)) return

        presenter.updateVideoSeries(movieSeriesId)
    }

    /**
     * Start movie detail with delay
     * Execute when episodeNum is set and videoSeries are ready
     */
    private fun startMovieDetailDelayedIfNeeded() {
        // Runs 500 ms later and only opens detail if the fragment still has an activity by then.
        // Episode numbers are 1-based: movieEpisodeNum 3 opens videos[2], and only when
        // videos.size is at least 3. The default -1 never opens anything.
        Handler().postDelayed({
            // Resetting to -1 after opening stops later refreshSeries calls from opening the same
            // episode again. Because the field is state-backed, the reset also survives
            // recreation.
            if (activity != null &&
                movieEpisodeNum > 0 &&
                model.videos.size >= movieEpisodeNum) {
                VideoDetailActivity.start(this, model, model.videos[movieEpisodeNum - 1])
                movieEpisodeNum = -1
            }
        }, 500)
    }

    companion object {
        private const val KEY_MOVIE_SERIES_ID = "video-series-id"
        private const val KEY_MOVIE_EPISODE_NUM = "video-episode-num"

        /**
         * Distance (before toPixel) within which the thumbnail still counts as at the top for
         * swipe-to-finish.
         */
        private const val SWIPE_FINISH_THRESHOLD = 8

        /**
         * The id and episode number are written under the keys that initArguments reads; an
         * episode of -1 only shows the series.
         */
        fun create(seriesId: Long, episodeNum: Int = -1): VideoSeriesFragment {
            return VideoSeriesFragment().apply {
                arguments = Bundle().apply {
                    putLong(KEY_MOVIE_SERIES_ID, seriesId)
                    putInt(KEY_MOVIE_EPISODE_NUM, episodeNum)
                }
            }
        }
    }
}
