package com.mellatro.academia.ui.mylist

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hideProgress
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.initAcademiaTheme
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.data.ContextMenuParam
import com.mellatro.academia.ui.common.data.ContextMenuRow
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.ContextMenuDialogFragment
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.mylist.data.LibraryDisplayType
import com.mellatro.academia.ui.pool.ViewPool
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ContextMenuEvent
import com.mellatro.academia.util.observer.event.ForceOnRefreshEvent
import com.mellatro.academia.util.observer.event.UpdateFavoriteEvent
import com.mellatro.academia.util.observer.event.UpdateViewingMovieEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_movie_history_tab.*
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

/**
 * Fragment that lists the user's viewing history, either as a tab (no toolbar) or as a standalone
 * screen with a toolbar and back button. Loading goes through the presenter, and results come back
 * through the View callbacks below. Bus events and the swipe gesture trigger reloads of the first
 * page.
 */
class MovieHistoryTabFragment : RxFragment(), MovieHistoryTabContract.View, Scrollable, Pikkel by PikkelDelegate(), ErrorHandler by ErrorHandlerDelegate(), SwipeRefreshLayout.OnRefreshListener {

    companion object {

        private const val KEY_USER = "user"
        private const val KEY_TYPE = "type"

        /**
         * The display type is stored as its ordinal, and initArguments turns it back into the enum
         * with LibraryDisplayType.of, so the enum's declaration order must stay stable.
         */
        fun create(
                user: User,
                type: LibraryDisplayType = LibraryDisplayType.TAB): MovieHistoryTabFragment {

            return MovieHistoryTabFragment().apply {

                val args = Bundle()

                args.putParcelable(KEY_USER, user)
                args.putInt(KEY_TYPE, type.ordinal)

                arguments = args
            }
        }
    }

    override val kodein: Kodein by kodein()

    private lateinit var presenter: MovieHistoryTabContract.Presenter
    private lateinit var adapter: MovieHistoryAdapter
    private lateinit var registry: LifecycleRegistry
    /**
     * Both user and type are Pikkel state properties: saveInstanceState writes them and
     * restoreInstanceState reads them back, so after a configuration change they survive without
     * re-reading the arguments.
     */
    private var user: User by state(User.empty())
    private var type: LibraryDisplayType by state(LibraryDisplayType.TAB)
    /**
     * The series and adapter position chosen from a row's menu stay here until the favorite call
     * finishes; onCompleteFavorite then resets them to null and -1.
     */
    private var targetSeries: VideoSeries? = null
    private var targetPosition = -1
    private val bus: RxBus by instance()
    private val viewPool: ViewPool by instance()
    private val manager: AcademiaUserManager by instance()

    /**
     * The super lifecycle is cast once and cached, so every later call and bindLifecycle observer
     * work on the same registry instance.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflate(R.layout.fragment_movie_history_tab)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring must run before initArguments, which reads the arguments only when there is no
        // saved state, so restored values are not overwritten.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        // The presenter must exist before the UI and bus are set up, because their callbacks call
        // fetch, which goes through the presenter.
        initPresenter()
        initUIComponents()
        initBus()

        // Offline, nothing is requested; the list stays empty until a swipe refresh or a bus event
        // calls fetch.
        if (requireContext().isOnline()) {
            fetch()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A missing user falls back to User.empty(), and a missing type falls back to ordinal
            // 0.
            user = arguments?.getParcelable<User>(KEY_USER) ?: User.empty()
            type = LibraryDisplayType.of(arguments?.getInt(KEY_TYPE) ?: 0)
        }
    }

    private fun initPresenter() {
        presenter = MovieHistoryTabPresenter(this)
    }

    private fun initUIComponents() {
        initSwipeRefresh()
        initRecyclerView()
    }

    private fun initSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(this)
        swipeRefresh.initAcademiaTheme()
    }

    private fun initRecyclerView() {
        adapter = MovieHistoryAdapter(requireContext()).apply {

            // A click opens the detail screen only if the user has authority for the movie or the
            // movie's freeViewing is non-empty; otherwise the click does nothing.
            setOnClickSeriesCallback { series, movie ->
                if (movie.hasAuthority(manager) || !movie.freeViewing.isEmpty()) {
                    VideoDetailActivity.start(this@MovieHistoryTabFragment, series, movie)
                }
            }
            // The adapter supplies the paging value for the next page, and it is wrapped in a
            // PageRequestParam for the matching presenter call.
            setOnLoadMoreCallback {
                fetch(PageRequestParam(it))
            }
            // The row is remembered before the dialog opens because the dialog's answer arrives
            // later as a ContextMenuEvent on the bus, not through this callback.
            setOnClickMenuCallback { position, series ->
                targetSeries = series
                targetPosition = position
                ContextMenuDialogFragment.create(ContextMenuParam(ContextMenuParam.ContextMenuType.VIDEO_HISTORY, series = series))
                        .showDialog(requireFragmentManager())
            }
        }

        list.overScrollMode = View.OVER_SCROLL_NEVER
        list.layoutManager = NoInitScrollLinearLayoutManager(requireContext()).apply {
            // Detached children are recycled into the shared pool from viewPool.provideMyList(),
            // so they can be reused by other lists that use the same pool.
            recycleChildrenOnDetach = true
        }
        list.setRecycledViewPool(viewPool.provideMyList())
        list.adapter = adapter

        // Only the TAB type hides the toolbar; any other type shows it with a title, and its back
        // button forwards to the activity's back handling.
        if (type == LibraryDisplayType.TAB) {
            toolbar.gone()
        } else {
            toolbar.show()

            toolbar.setTitle(getString(R.string.my_viewing_name))
            toolbar.showBackButton {
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Each subscription is bound to the fragment lifecycle and delivered on the main thread, so no
     * event reaches the views after the fragment is torn down.
     */
    private fun initBus() {
        bus.toFilteredObservable(ContextMenuEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(
                        onNext = {
                            // Defer handling to the next main-loop message
                            Handler().post {
                                handleContextMenuEvent(it as ContextMenuEvent)
                            }
                        }
                )
        // When a viewing or favorite update is broadcast, the list reloads from the first page,
        // because fetch() defaults to an empty PageRequestParam.
        bus.toFilteredObservable(UpdateViewingMovieEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = { fetch() })
        bus.toFilteredObservable(UpdateFavoriteEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = { fetch() })
        // A forced refresh goes through onRefresh, the same path as the swipe gesture.
        bus.toFilteredObservable(ForceOnRefreshEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = { onRefresh() })
    }

    /**
     * TAB mode requests histories and other modes request viewing data; both report back through
     * onUpdateViewing.
     */
    private fun fetch(param: PageRequestParam = PageRequestParam()) {
        if (type == LibraryDisplayType.TAB) {
            presenter.fetchHistories(param)
        } else {
            presenter.fetchViewing(param)
        }
    }

    /**
     * Only adding to or removing from My List is acted on. Other rows are ignored, and so is an
     * event that arrives while no series is targeted.
     */
    private fun handleContextMenuEvent(event: ContextMenuEvent) {
        when (event.menuType) {
            ContextMenuRow.RowType.ADD_MY_LIST -> {
                targetSeries?.let { presenter.addFavorite(it) }
            }
            ContextMenuRow.RowType.DEL_MY_LIST -> {
                targetSeries?.let { presenter.deleteFavorite(it) }
            }
            else -> {
            }
        }
    }

    /**
     * The adapter displays the error inline, and the retry action reloads the first page.
     */
    override fun onFailed(error: HttpErrorResponse) {
        showError(
                container,
                error,
                {
                    adapter.showGenericError(it)
                },
                {
                    fetch()
                }
        )
    }

    override fun onUpdateViewing(list: Paginatable<VideoSeries>) {
        // A page whose prev is null is the first page and replaces the list; any later page is
        // appended. For example, after a swipe refresh the first page resets the list instead of
        // adding duplicates.
        if (list.prev == null) {
            adapter.initViewing(list)
        } else {
            adapter.addViewing(list)
        }
    }

    override fun onCompleteFavorite(isFavorite: Boolean) {
        // The favorite state is applied at the position saved when the menu opened, so the target
        // must be cleared only after this update.
        adapter.updateFavorite(targetPosition, isFavorite)
        targetPosition = -1
        targetSeries = null
    }

    override fun onRefresh() {
        fetch()
    }

    override fun showProgress() {
        // While the swipe indicator is already spinning, the centre progress view is not shown as
        // well.
        if (!swipeRefresh.isRefreshing) {
            progress.show()
        }
    }

    override fun hideProgress() {
        // Both indicators are hidden because either one may be showing, depending on how the load
        // was started.
        progress.gone()
        swipeRefresh.hideProgress()
    }

    override fun moveToTop() {
        list.moveToTop()
    }
}
