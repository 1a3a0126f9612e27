/*
 * Drives the home screen: it reads the user, checks the network, builds a presenter bound to
 * itself and either fetches all home data or only the downloaded series. The presenter answers
 * through the HomeContract.View methods, and those push the results into HomeAdapter, which the
 * RecyclerView shows. The cached isOnline flag chooses both the presenter path and whether
 * own-list results are merged into the online list or replace it with an offline list. Adapter
 * callbacks, bus events and pull-to-refresh all lead back to onRefresh or to presenter calls. The
 * view must exist before any of this, because onViewCreated does all of the wiring.
 */
package com.mellatro.academia.ui.home

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.UriParams
import com.mellatro.academia.extension.goto_
import com.mellatro.academia.extension.hideProgress
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.initAcademiaTheme
import com.mellatro.academia.extension.isHttp
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.setToolbarOffset
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.model.Banner
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Summary
import com.mellatro.academia.model.User
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesStatus
import com.mellatro.academia.params.HomeReadMoreType
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.data.ContextMenuParam
import com.mellatro.academia.ui.common.data.ContextMenuRow
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.ContextMenuDialogFragment
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.eventlist.EventListActivity
import com.mellatro.academia.ui.eventlist.data.EventListType
import com.mellatro.academia.ui.mylist.MyListActivity
import com.mellatro.academia.ui.mylist.VideoViewingActivity
import com.mellatro.academia.ui.offline.DownloadedSeriesListActivity
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.ui.videoserieslist.VideoSeriesListActivity
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType
import com.mellatro.academia.ui.web.SimpleWebView
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.util.deeplink.PendingScheme
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.DownloadSeriesMenuEvent
import com.mellatro.academia.util.observer.event.ForceOnRefreshEvent
import com.mellatro.academia.util.observer.event.NetworkUpdateEvent
import com.mellatro.academia.util.observer.event.UpdateFavoriteEvent
import com.mellatro.academia.util.observer.event.UpdateViewingMovieEvent
import com.mellatro.academia.util.tracking.log.Browse
import com.mellatro.academia.util.tracking.log.TapBanner
import com.mellatro.academia.util.tracking.log.param.Display
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_home.*
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class HomeFragment : RxFragment(),
    ErrorHandler by ErrorHandlerDelegate(),
    Pikkel by PikkelDelegate(), HomeContract.View,
    Scrollable,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * The container that every later `by instance()` field is resolved from.
     */
    override val kodein by kodein()

    /**
     * Held by the state delegate, so saveInstanceState and restoreInstanceState carry it across
     * recreation; it starts out as an empty user.
     */
    private var user: User by state(User.empty())

    private val uriParams: UriParams by instance()

    private val parser: JsonParser by instance()

    private val trackerFacade: TrackerFacade by instance()

    private val pendingScheme: PendingScheme by instance()

    private lateinit var presenter: HomeContract.Presenter

    private var registry: LifecycleRegistry? = null

    /**
     * Casts the base lifecycle once and caches it; bindLifecycle adds the presenter's observers to
     * this registry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (registry == null) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry as LifecycleRegistry
    }

    private val bus: RxBus by instance()

    private val manager: AcademiaUserManager by instance()

    /**
     * A snapshot of connectivity, written only in onViewCreated and onRefresh, so it can be stale
     * until the next refresh.
     */
    private var isOnline = true

    private lateinit var adapter: HomeAdapter

    private val device: DeviceInfo by instance()

    /**
     * Evaluated on every read, so it follows later assignments to user. It falls back
     * to the signed-in account's id, then to -1 when neither user is known.
     */
    private val selfUid: Long get() = run {
        if (!user.isEmpty()) {
            user.uid
        } else {
            if (!manager.authUser.isEmpty()) {
                manager.authUser.id!!
            } else {
                -1
            }
        }
    }

    companion object {

        private const val KEY_USER = "user"

        /**
         * Puts the user into the arguments; initArguments reads it back only on a first creation.
         */
        fun create(user: User): HomeFragment {
            val fragment = HomeFragment()
            val bundle = Bundle().apply {
                putParcelable(KEY_USER, user)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = container?.inflate(R.layout.fragment_home)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring before initArguments matters: on recreation the restored user is kept, because
        // initArguments writes only when there is no saved state.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)

        requireContext().run {
            // Calls the Context extension from the run receiver and caches its result in the
            // field.
            isOnline = isOnline()

            // The adapter is created in initUIComponents before any fetch starts, since the view
            // callbacks the presenter invokes all write into the adapter.
            initPresenter()
            initUIComponents()
            initBus()
            handlePendingScheme()

            // Offline, only the downloaded series are loaded; they arrive through refreshOwnList
            // and go to initOfflineList.
            if (isOnline) {
                presenter.fetchAll(selfUid)
            } else {
                presenter.getDownloadedSeries()
            }
        }
    }

    /**
     * Stops banner auto-scroll on the visible holders before the fragment pauses; onResume
     * restarts it.
     */
    override fun onPause() {
        pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resume()
        // Both checks are left to the presenter and run again on every resume.
        presenter.hideSummaryNotificationIfNeeded()
        presenter.sendDeviceTokenIfNeeded()
    }

    override fun onDestroyView() {
        // Removes scroll listeners before the view is torn down, so none keeps a reference to the
        // destroyed list.
        list.clearOnScrollListeners()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        this@HomeFragment.lifecycle.addObserver(observer)
    }

    /**
     * Shared by swipe-to-refresh, the adapter's retry, the onFailed retry and ForceOnRefreshEvent.
     * It reloads the user from the manager and re-checks the network. It then broadcasts the new
     * state before repeating the same online or offline branch as creation.
     */
    override fun onRefresh() {
        user = manager.self
        isOnline = requireContext().isOnline()
        bus.send(NetworkUpdateEvent(isOnline))

        if (isOnline) {
            presenter.fetchAll(selfUid)
        } else {
            presenter.getDownloadedSeries()
        }
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The third argument gives the adapter a way to show the error inside the list, and the
        // trailing lambda retries by refreshing.
        showError(homeContainer, error, { adapter.showGenericError(it) }) {
            onRefresh()
        }
    }

    override fun moveToTop() {
        list.moveToTop()
    }

    override fun refreshSummary(
        summary: Summary,
        viewings: List<VideoSeries>
    ) {
        adapter.initHome(summary, viewings)
    }

    override fun refreshOwnList(
        favorites: List<Favorite>,
        viewings: List<VideoSeries>,
        downloadSeries: List<DownloadVideoSeries>,
        statuses: List<VideoSeriesStatus>
    ) {
        // Online results are appended to the home content already shown. Offline, the list is
        // rebuilt from downloads and statuses alone, and favorites and viewings are ignored.
        if (isOnline) {
            adapter.appendOwnList(favorites, viewings, downloadSeries, statuses)
        } else {
            adapter.initOfflineList(downloadSeries, statuses)
        }
    }

    override fun refreshDownloads(seriesId: Long) {
        adapter.refreshDownloadMovies(seriesId)
    }

    override fun myListTransition(series: VideoSeries) {
        VideoSeriesActivity.start(this@HomeFragment, series.id)
    }

    override fun showProgress() {
        // Shows the center spinner only when the swipe indicator isn't already running, so the two
        // never appear together.
        if (!swipeRefresh.isRefreshing) {
            progress.show()
        }
    }

    override fun hideProgress() {
        progress.gone()
        swipeRefresh.hideProgress()
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // When the argument is missing, the user is empty and selfUid falls back to the
            // signed-in account.
            user = arguments?.getParcelable(KEY_USER) ?: User.empty()
        }
    }

    private fun initPresenter() {
        presenter = HomePresenter(view = this)
    }

    private fun initUIComponents() {
        initSwipeRefresh()
        initRecyclerView()
        if (isOnline) {
            trackerFacade.send(Browse(Display.HOME))
        }
    }

    private fun initBus() {
        // Favorite and viewing changes refetch only the own list, and only while the cached flag
        // says online. Subscriptions end with the fragment's lifecycle.
        bus.toFilteredObservable(UpdateFavoriteEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy {
                if (isOnline) {
                    presenter.fetchOwnList(selfUid)
                }
            }
        bus.toFilteredObservable(UpdateViewingMovieEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy {
                if (isOnline) {
                    presenter.fetchOwnList(selfUid)
                }
            }
        // An external request for a full reload takes the same path as a swipe.
        bus.toFilteredObservable(ForceOnRefreshEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy {
                onRefresh()
            }
        // Handled on a later pass of the main thread's message loop.
        bus.toFilteredObservable(DownloadSeriesMenuEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy {
                // The event arrives as the filtered bus type and is cast back before dispatch.
                Handler().post {
                    handleContextMenuEvent(it as DownloadSeriesMenuEvent)
                }
            }
    }

    private fun initSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(this)
        swipeRefresh.initAcademiaTheme()
        swipeRefresh.setToolbarOffset(device = device)
    }

    private fun initRecyclerView() {
        adapter = HomeAdapter(requireContext(), childFragmentManager).apply {
            setOnClickHiReccomendedCallback {
                VideoSeriesActivity.start(
                    this@HomeFragment,
                    it.id
                )
            }
            setOnClickEventCallback { EventActivity.start(this@HomeFragment, it) }
            setOnClickMoocCallback {
                // The presenter fetches the series only when both the cached flag and a live check
                // say online. Otherwise the series screen opens directly with the id.
                if (isOnline && requireContext().isOnline()) {
                    presenter.fetchMovieSeries(it)
                } else {
                    VideoSeriesActivity.start(this@HomeFragment, it)
                }
            }
            setOnClickDisableMoocCallback {
                // Builds a DOWNLOAD_SERIES context menu in which only the eighth argument, the
                // clicked item, is set.
                val data = ContextMenuParam(
                    ContextMenuParam.ContextMenuType.DOWNLOAD_SERIES,
                    null, null, null, null, null, null, it, null, null
                )

                ContextMenuDialogFragment.create(data).showDialog(requireFragmentManager())
            }
            // A viewing tap opens the detail screen only when the movie grants authority to this
            // user or has non-empty free viewing; otherwise the tap does nothing.
            setOnClickViewingCallback { series, movie ->
                if (movie.hasAuthority(manager) || !movie.freeViewing.isEmpty()) {
                    VideoDetailActivity.start(this@HomeFragment, series, movie)
                }
            }
            setOnClickVideoSeriesCallback {
                VideoSeriesActivity.start(this@HomeFragment, it.id)
            }
            setOnClickProfessorCallback { ProfessorActivity.start(this@HomeFragment, it) }
            setOnClickBannerCallback { handlingBanner(it) }
            setOnClickReadMoreCallback {
                // MYLIST and VIEWING pass the current user to their screens, the list types map
                // onto VideoSeriesListType values, and any other value is ignored.
                when (it) {
                    HomeReadMoreType.MYLIST -> MyListActivity.start(this@HomeFragment, user)
                    HomeReadMoreType.VIEWING -> VideoViewingActivity.start(this@HomeFragment, user)
                    HomeReadMoreType.EVENT -> EventListActivity.start(this@HomeFragment, EventListType.NORMAL)
                    HomeReadMoreType.RECOMMENDED_MOOC -> VideoSeriesListActivity.start(
                        this@HomeFragment,
                        VideoSeriesListType.MOOC
                    )
                    HomeReadMoreType.EVENT_VIDEO -> VideoSeriesListActivity.start(
                        this@HomeFragment,
                        VideoSeriesListType.EVENT_ARCHIVE
                    )
                    HomeReadMoreType.PERSONALIZED -> VideoSeriesListActivity.start(
                        this@HomeFragment,
                        VideoSeriesListType.PERSONALIZED
                    )
                    HomeReadMoreType.TRENDING -> VideoSeriesListActivity.start(
                        this@HomeFragment,
                        VideoSeriesListType.TRENDING
                    )
                    HomeReadMoreType.DOWNLOAD_SERIES -> DownloadedSeriesListActivity.start(this@HomeFragment)
                    else -> { /* no-op */ }
                }
            }
            setOnClickFeaturedReadMoreCallback {
                // Unlike the other read-more paths, this one forwards the callback's argument as
                // an extra parameter.
                VideoSeriesListActivity.start(this@HomeFragment, VideoSeriesListType.FEATURED, it)
            }
            setOnClickRetryCallback {
                onRefresh()
            }
        }
        list.run {
            overScrollMode = View.OVER_SCROLL_NEVER
            // findVisibleViewHolders expects a LinearLayoutManager; any other manager type would
            // leave pause and resume acting on no holders.
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            adapter = this@HomeFragment.adapter
        }
    }

    private fun handlingBanner(banner: Banner) {
        // The tap is tracked before navigation, so it is logged even when the link then fails.
        trackerFacade.send(TapBanner.from(banner))
        Uri.parse(banner.link).run {
            // An HTTP link opens in SimpleWebView only when useInternalBrowser is exactly true, so
            // null counts as false. Every other link goes through goto_, and its failures are
            // turned into HttpErrorResponse and shown by onFailed.
            if (isHttp && banner.useInternalBrowser == true) {
                SimpleWebView.start(this@HomeFragment, this)
            } else {
                goto_(uriParams, this@HomeFragment, onFailed = { onFailed(it.toHttpError(parser)) })
            }
        }
    }

    private fun handlePendingScheme() {
        // Posted, so it runs after onViewCreated has finished the wiring. When pop() yields null,
        // nothing is opened.
        Handler().post {
            pendingScheme.pop()?.goto_(uriParams, this@HomeFragment, onFailed = {
                onFailed(it.toHttpError(parser))
            })
        }
    }

    /**
     * Only BannerViewHolder instances are affected; the safe cast skips null entries and other
     * holder types.
     */
    private fun pause() {
        findVisibleViewHolders().forEach {
            (it as? BannerViewHolder)?.stopAutoScroll()
        }
    }

    private fun resume() {
        findVisibleViewHolders().forEach {
            (it as? BannerViewHolder)?.startAutoScroll()
        }
    }

    fun handleContextMenuEvent(event: DownloadSeriesMenuEvent) {
        // Only the remove row is acted on, and every other row type is ignored.
        when (event.pair.first) {
            ContextMenuRow.RowType.DOWNLOAD_SERIES_REMOVE -> {
                // The series id comes from the second element of the event's pair.
                presenter.deleteDownloadMovieSeries(event.pair.second.seriesId)
            }
            else -> { /* no-op */ }
        }
    }

    private fun findVisibleViewHolders(): List<RecyclerView.ViewHolder?> {
        return (list.layoutManager as? LinearLayoutManager)?.run {
            // The result is one entry per position from first to last visible, inclusive: first 2
            // and last 4 give holders for 2, 3 and 4. Entries are null where no holder is bound.
            IntRange(findFirstVisibleItemPosition(), findLastVisibleItemPosition()).map {
                list.findViewHolderForAdapterPosition(it)
            }
        } ?: emptyList()
    }
}
