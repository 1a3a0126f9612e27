/*
 * Shows a user's saved favorites in a paged list and forwards user actions to a
 * MyListTabPresenter, which reports back through the View contract methods here. onViewCreated
 * restores saved state, reads the arguments, builds the presenter and the list, then subscribes to
 * bus events. Each resume while online triggers onRefresh, which either loads the signed-in user
 * first (updateSelfInfo, then onUpdateSelf) or fetches the list directly. Deleting is split across
 * calls: a row's menu records targetPosition and targetFavorite and opens a dialog, the dialog's
 * ContextMenuEvent arrives over the bus and starts deleteMyList, and onDeletedMyList removes the
 * row and clears both fields.
 */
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
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.FavoriteType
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
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ContextMenuEvent
import com.mellatro.academia.util.observer.event.ForceOnRefreshEvent
import com.mellatro.academia.util.observer.event.UpdateFavoriteEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_my_list_tab.*
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

/**
 * The Pikkel delegate provides the state() properties below and writes them to, and reads them
 * from, the bundle in saveInstanceState and restoreInstanceState; the ErrorHandler delegate
 * provides showError.
 */
class MyListTabFragment :
    RxFragment(),
    Pikkel by PikkelDelegate(),
    ErrorHandler by ErrorHandlerDelegate(),
    MyListTabContract.View,
    Scrollable,
    SwipeRefreshLayout.OnRefreshListener {

    companion object {
        private const val KEY_USER = "user"
        private const val KEY_TYPE = "type"
        private const val INVALID_POSITION = -1

        fun create(
            user: User,
            type: LibraryDisplayType = LibraryDisplayType.TAB
        ) = MyListTabFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_USER, user)
                // The type is stored by its ordinal and read back with LibraryDisplayType.of, so
                // reordering the enum entries changes what existing arguments mean.
                putInt(KEY_TYPE, type.ordinal)
            }
        }
    }

    override val kodein by kodein()
    /**
     * Both properties are state-backed, so they survive recreation; initArguments fills them from
     * the arguments only on a fresh start.
     */
    private var user by state(User.empty())
    private var type by state(LibraryDisplayType.TAB)
    private val bus: RxBus by instance()
    private val viewPool: ViewPool by instance()
    private val manager: AcademiaUserManager by instance()

    private lateinit var adapter: MyListAdapter
    private lateinit var presenter: MyListTabContract.Presenter

    private lateinit var registry: LifecycleRegistry
    /**
     * Caches the registry from the superclass so that bindLifecycle can attach presenter observers
     * to the fragment's own lifecycle.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    /**
     * These hold the row picked from a context menu until the delete finishes; INVALID_POSITION
     * means no row is pending.
     */
    private var targetFavorite: Favorite? = null
    private var targetPosition = INVALID_POSITION

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = container?.inflate(R.layout.fragment_my_list_tab)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring has to come before initArguments, which skips the arguments when a saved
        // bundle exists, so restored values are not overwritten.
        restoreInstanceState(savedInstanceState)

        initArguments(savedInstanceState)
        // The presenter is created before the adapter callbacks and bus subscriptions that call it
        // are set up.
        initPresenter()
        initUIComponents()
        initBus()
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, first display included, so the list reloads whenever the
        // screen comes back while online.
        if (requireContext().isOnline()) {
            onRefresh()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The adapter shows the error message inline, and onRefresh is passed as the retry action.
        showError(container, error, { errorMessage -> adapter.showGenericError(errorMessage) }, ::onRefresh)
    }

    override fun onUpdateMyList(list: Paginatable<Favorite>) {
        // A page with no previous cursor is the first page and replaces the contents; any later
        // page is appended.
        if (list.prev == null) {
            adapter.initMyList(list)
        } else {
            adapter.addMyList(list)
        }
    }

    override fun onRefresh() {
        // An empty user means the signed-in user is not known yet; the presenter loads it and
        // onUpdateSelf then fetches the list.
        if (user.isEmpty()) {
            presenter.updateSelfInfo()
        } else {
            presenter.fetchMyList(user)
        }
    }

    override fun onDeletedMyList() {
        // The position is checked so that a delete started without a recorded row does not remove
        // an adapter item.
        if (targetPosition != INVALID_POSITION) {
            adapter.removeMyList(targetPosition)
        }

        targetFavorite = null
        targetPosition = INVALID_POSITION
    }

    override fun myListTransition(series: VideoSeries) {
        VideoSeriesActivity.start(this, series.id)
    }

    override fun showProgress() {
        // During a pull-to-refresh the swipe spinner is already showing, so the center progress
        // view stays hidden.
        if (!swipeRefresh.isRefreshing) {
            progress.show()
        }
    }

    override fun hideProgress() {
        progress.gone()
        swipeRefresh.hideProgress()
    }

    override fun moveToTop() {
        list.moveToTop()
    }

    override fun onUpdateSelf() {
        // The stored user becomes non-empty here, so later refreshes skip updateSelfInfo.
        user = manager.self
        presenter.fetchMyList(user)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            user = arguments?.getParcelable<User>(KEY_USER) ?: User.empty()
            // Missing arguments fall back to ordinal 0.
            type = LibraryDisplayType.of(arguments?.getInt(KEY_TYPE) ?: 0)
        }
    }

    private fun initPresenter() {
        this.presenter = MyListTabPresenter(this)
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
        adapter = MyListAdapter(requireContext()).apply {
            setOnClickMyListCallback { item ->
                if (item.type != FavoriteType.UNKNOWN) {
                    presenter.fetchMovieSeries(item.contentId)
                }
            }
            // next is the cursor for the next page to request.
            setOnLoadMoreCallback { next ->
                presenter.fetchMyList(user, PageRequestParam(next))
            }
            // The position and item are kept so the DEL_MY_LIST event, which arrives later over
            // the bus, knows what to delete and which row to remove.
            setOnClickMenuCallback { position, item ->
                targetPosition = position
                targetFavorite = item

                ContextMenuDialogFragment
                    .create(ContextMenuParam(ContextMenuParam.ContextMenuType.MY_LIST, favorite = item))
                    .showDialog(requireFragmentManager())
            }
        }

        list.overScrollMode = View.OVER_SCROLL_NEVER
        list.layoutManager = NoInitScrollLinearLayoutManager(requireContext()).apply {
            // With a shared recycled pool, detached children go back into it for other lists to
            // reuse.
            recycleChildrenOnDetach = true
        }
        list.setRecycledViewPool(viewPool.provideMyList())
        list.adapter = adapter

        // In TAB mode the screen is embedded and has no toolbar; in any other mode it shows a
        // titled toolbar whose back button calls the activity's onBackPressed.
        if (type == LibraryDisplayType.TAB) {
            toolbar.gone()
        } else {
            toolbar.run {
                show()
                show()
                setTitle(getString(R.string.my_list_tab_name))
                showBackButton { activity?.onBackPressed() }
            }
        }
    }

    private fun initBus() {
        bus.toFilteredObservable(ContextMenuEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(
                onNext = { event ->
                    Handler().post {
                        handleContextMenuEvent(event as ContextMenuEvent)
                    }
                }
            )

        // Any favorite change anywhere reloads the list from the first page.
        bus.toFilteredObservable(UpdateFavoriteEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(
                onNext = {
                    presenter.fetchMyList(user)
                }
            )

        bus.toFilteredObservable(ForceOnRefreshEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(
                onNext = {
                    onRefresh()
                }
            )
    }

    internal fun handleContextMenuEvent(event: ContextMenuEvent) {
        when (event.menuType) {
            // Only the delete row is handled; with no recorded favorite, nothing is sent to the
            // presenter.
            ContextMenuRow.RowType.DEL_MY_LIST -> targetFavorite?.let {
                presenter.deleteMyList(user, it)
            }
            else -> {}
        }
    }
}
