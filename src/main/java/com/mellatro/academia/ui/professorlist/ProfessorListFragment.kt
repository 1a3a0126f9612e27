/*
 * Shows a paginated grid of professors with pull-to-refresh, a sort popup and refreshes triggered
 * from an event bus. onViewCreated restores the saved sort, builds the presenter, the popup, the
 * swipe layout, the list and the bus subscription, then fetches the first page if the device is
 * online. The presenter reports back through onUpdateProfessors, onFailed and the progress
 * methods. The sort value is shared state: refresh, retry, load-more and the popup check marks all
 * read it, and every selection writes it. The popup must be built before changePopupCheck runs,
 * because that method looks up the check icons inside popupContent.
 */
package com.mellatro.academia.ui.professorlist

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.hideProgress
import com.mellatro.academia.extension.initAcademiaTheme
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.params.ProfessorSortType
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.WrapContentGridLayoutManager
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ForceOnRefreshEvent
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.fragment_professor_list.*

import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

/**
 * Interface delegation gives this class showError from ErrorHandlerDelegate, and the state
 * delegate plus saveInstanceState and restoreInstanceState from PikkelDelegate.
 */
class ProfessorListFragment : RxFragment(), ErrorHandler by ErrorHandlerDelegate(),
    ProfessorListContract.View, Pikkel by PikkelDelegate(),
    Scrollable, SwipeRefreshLayout.OnRefreshListener {

    // ----------------------------
    // Dependencies
    // ----------------------------
    override val kodein by kodein()

    /**
     * Used only to receive ForceOnRefreshEvent, in initBus.
     */
    private val bus: RxBus by instance()

    // ----------------------------
    // private Fields
    // ----------------------------

    private lateinit var adapter: ProfessorListAdapter

    /**
     * Created in initSortPopUp and shown below the sort control when the adapter reports a sort
     * click.
     */
    private lateinit var popupWindow: PopupWindow
    private lateinit var popupContent: View
    /**
     * Tracks whether contentShadow is visible. It flips when the popup opens and again when it is
     * dismissed, so those two calls must stay paired.
     */
    private var isShowingPopupShadow: Boolean = false

    /**
     * Filled lazily by getLifecycle.
     */
    private lateinit var registry: LifecycleRegistry

    // ----------------------------
    // Fields
    // ----------------------------

    private lateinit var presenter: ProfessorListContract.Presenter

    /**
     * The state delegate keeps this across saveInstanceState and restoreInstanceState, and it
     * defaults to NEWER.
     */
    private var sort: ProfessorSortType by state(ProfessorSortType.NEWER)

    // ----------------------------
    // Lifecycle Methods
    // ----------------------------

    override fun getLifecycle(): LifecycleRegistry {
        // The base lifecycle is cast to LifecycleRegistry on the first call only, and later calls
        // return the cached instance.
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Because of the safe call, a null container yields a null view instead of an inflated
        // layout.
        return container?.inflate(R.layout.fragment_professor_list)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must run before anything reads sort, so the restored value is in place for the
        // first fetch and the popup check.
        restoreInstanceState(savedInstanceState)

        // Initialize Arguments
        initArguments(savedInstanceState)

        // Initialize Presenter
        initPresenter()

        // Initialize UI components
        initUIComponents()

        // Initialize Rx Bus
        initBus()

        // A fresh start uses NEWER; a restored sort is kept, so the first fetch and the popup
        // check follow it.
        if (savedInstanceState == null) {
            sort = ProfessorSortType.NEWER
        }
        // This also writes sort back, and it needs popupContent, which initUIComponents has just
        // built.
        changePopupCheck(sort)

        // When offline, nothing is loaded at start. A swipe refresh or a bus event can still
        // trigger a fetch later.
        if (requireContext().isOnline()) {
            presenter.fetchProfessors(sort, PageRequestParam())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the popup so the window does not stay open after the fragment goes away.
        popupWindow.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * Lets the presenter attach its own lifecycle observer to this fragment.
     */
    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    // ----------------------------
    // Callbacks from the View
    // ----------------------------

    override fun onRefresh() {
        // Each refresh restarts from the first page, using a default PageRequestParam and the
        // current sort.
        presenter.fetchProfessors(sort, PageRequestParam())
    }

    // ----------------------------
    // Callbacks from the Presenter
    // ----------------------------

    override fun onUpdateProfessors(professors: Paginatable<User>) {
        // A page with no prev is the first page, so it replaces the list. Any later page is
        // appended.
        if (professors.prev == null) {
            adapter.initProfessors(professors)
        } else {
            adapter.addProfessors(professors)
        }
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The adapter shows generic errors, and the retry action reloads the first page with the
        // current sort.
        showError(container, error, { adapter.showGenericError(it) }) {
            presenter.fetchProfessors(sort, PageRequestParam())
        }
    }

    override fun showProgress() {
        // When the swipe gesture already shows its own spinner, the centre progress stays hidden
        // so two indicators never appear.
        if (!swipeRefresh.isRefreshing) {
            progress.show()
        }
    }

    override fun hideProgress() {
        // Both indicators are cleared, whichever one was shown.
        progress.gone()
        swipeRefresh.hideProgress()
    }

    override fun moveToTop() {
        list.moveToTop()
    }

    // ----------------------------
    // Initializers
    // ----------------------------

    private fun initPresenter() {
        // The presenter holds this view and calls back into it.
        presenter = ProfessorListPresenter(this)
    }

    private fun initUIComponents() {
        initSortPopUp()
        initSwipeRefresh()
        initRecyclerView()
    }

    /**
     * bindToLifecycle ends the subscription with the fragment. Each event runs onRefresh on the
     * main thread.
     */
    private fun initBus() {
        // Filter only ForceOnRefreshEvent
        bus.toFilteredObservable(ForceOnRefreshEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = {
                onRefresh()
            })
    }

    private fun initSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(this)
        swipeRefresh.initAcademiaTheme()
    }

    private fun initRecyclerView() {
        // Adapter
        adapter = ProfessorListAdapter(requireContext()).apply {

            // Click Listener
            setSortClickCallback { view ->
                managePopupShadow()
                // The x offset equals the anchor's width, so the popup's left edge lines up with
                // the anchor's right edge.
                view?.let { popupWindow.showAsDropDown(view, it.width, 0) }
            }

            setOnClickProfessorCallback {
                ProfessorActivity.start(this@ProfessorListFragment, it)
            }

            setOnLoadMoreCallback {
                // The adapter supplies the paging value for the next page, and the current sort is
                // kept so appended rows stay in the same order.
                presenter.fetchProfessors(sort, PageRequestParam(it))
            }
        }

        list.overScrollMode = View.OVER_SCROLL_NEVER
        WrapContentGridLayoutManager(requireContext(), SPAN_SIZE).also {
            // With SPAN_SIZE 3, position 0 and the loading row fill a whole row, and every other
            // item takes one span. So positions 1, 2 and 3 share the first row of cards.
            it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (position) {
                        0 -> {
                            SPAN_SIZE
                        }
                        else -> {
                            when (adapter.isLoadingItemPosition(position)) {
                                true -> {
                                    SPAN_SIZE
                                }
                                false -> {
                                    1
                                }
                            }
                        }
                    }
                }
            }
            list.layoutManager = it
        }
        list.adapter = this@ProfessorListFragment.adapter
    }

    @Suppress("DEPRECATION")
    private fun initSortPopUp() {

        // The selection happens on touch down, and the popup closes on up or cancel. Returning
        // true consumes the down event so the later up and cancel events reach this listener.
        val listener = object : View.OnTouchListener {

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->
                        selectHandler(v.id)
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL ->
                        popupWindow.dismiss()
                }
                return true
            }
        }

        popupWindow = PopupWindow(activity)
        // Inflated with no parent, because PopupWindow hosts the view as its own content.
        popupContent = LayoutInflater.from(activity).inflate(R.layout.professor_sort_pop_up, null)
        popupContent.findViewById<ConstraintLayout>(R.id.kanaArea).run {
            this.setOnTouchListener(listener)
        }
        popupContent.findViewById<ConstraintLayout>(R.id.professorNewestArea).run {
            this.setOnTouchListener(listener)
        }
        popupWindow.contentView = popupContent

        // 150dp converted to pixels
        @Suppress("SpellCheckingInspection")
        val contentWidthPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            150F,
            resources.displayMetrics
        )
        // The width is the 150dp value truncated to whole pixels. For example, at density 2.625 it
        // becomes 393.75, stored as 393.
        popupWindow.apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            width = contentWidthPx.toInt()
            isOutsideTouchable = true
            isFocusable = true
            isTouchable = true
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.acTransparent)))
            // Dismissing flips the shadow back, undoing the flip made when the popup opened.
            setOnDismissListener { managePopupShadow() }
        }
    }

    // ----------------------------
    // Helper Methods
    // ----------------------------

    private fun selectHandler(id: Int) {
        // Touches on any other id change nothing.
        when (id) {
            R.id.kanaArea -> {
                rowStateHandler(ProfessorSortType.KANA)
            }
            R.id.professorNewestArea -> {
                rowStateHandler(ProfessorSortType.NEWER)
            }
        }
    }

    /**
     * Changing the sort reloads from the first page. The new sort is stored first, so later
     * load-more calls use it.
     */
    private fun rowStateHandler(sortType: ProfessorSortType) {
        changePopupCheck(sortType)
        presenter.fetchProfessors(sortType, PageRequestParam())
    }

    private fun changePopupCheck(sortType: ProfessorSortType) {
        // Every path that sets the check marks also updates the shared sort value.
        sort = sortType
        when (sortType) {
            ProfessorSortType.KANA -> {
                popupContent.findViewById<ImageView>(R.id.kanaCheck).show()
                popupContent.findViewById<ImageView>(R.id.newestCheck).hide()
            }
            ProfessorSortType.NEWER -> {
                popupContent.findViewById<ImageView>(R.id.kanaCheck).hide()
                popupContent.findViewById<ImageView>(R.id.newestCheck).show()
            }
        }
    }

    private fun managePopupShadow() {
        // This simply flips visibility, so it stays correct only while open and dismiss calls
        // alternate.
        when (isShowingPopupShadow) {
            true -> contentShadow.gone()
            else -> contentShadow.show()
        }
        isShowingPopupShadow = !isShowingPopupShadow
    }

    private fun initArguments(savedInstanceState: Bundle?) {
    }

    companion object {
        /**
         * The number of grid columns, which is also the span count a full-width row must take.
         */
        private const val SPAN_SIZE = 3
        /**
         * Builds a fragment with no arguments. The sort comes from saved state or defaults to
         * NEWER.
         */
        fun create(): ProfessorListFragment {
            return ProfessorListFragment()
        }
    }
}
