/*
 * Shows a two-column grid of video series for one list type: MOOC, event archive, trending,
 * personalized or one featured category. create() packs the type and category id into the
 * arguments. onViewCreated restores saved state, reads the arguments only on a fresh start, builds
 * the presenter, wires the adapter and toolbar, then asks for the first page. The presenter
 * answers through the View callbacks, which feed the adapter, and the adapter's load-more callback
 * asks the presenter for later pages by type. The presenter and adapter are lateinit, so both must
 * be set up before any callback or fetch runs.
 */
package com.mellatro.academia.ui.videoserieslist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesFeaturedCategory
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.ui.common.widget.GridItemDividerDecoration
import com.mellatro.academia.ui.common.widget.WrapContentGridLayoutManager
import com.mellatro.academia.ui.pool.ViewPool
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType.EVENT_ARCHIVE
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType.FEATURED
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType.MOOC
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType.PERSONALIZED
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType.TRENDING
import com.trello.rxlifecycle3.components.support.RxFragment

import onactivityresult.ActivityResult

import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class VideoSeriesListFragment :
    RxFragment(),
    VideoSeriesListContract.View,
    ErrorHandler by ErrorHandlerDelegate(),
    Scrollable,
    Pikkel by PikkelDelegate() {

    companion object {

        /**
         * The type is stored as its ordinal and decoded again with VideoSeriesListType.of in
         * initArguments. featuredCategoryId defaults to INVALID_ID and is read only by the
         * FEATURED branch of fetchContents.
         */
        fun create(
            type: VideoSeriesListType,
            featuredCategoryId: Long = INVALID_ID,
        ): VideoSeriesListFragment {

            return VideoSeriesListFragment().apply {
                arguments =
                    bundleOf(
                        KEY_TYPE to type.ordinal,
                        KEY_FEATURED_ID to featuredCategoryId,
                    )
            }
        }

        /**
         * The grid has two columns, and the loading row spans both of them.
         */
        private const val SPAN_SIZE = 2
        private const val KEY_TYPE = "type"
        private const val KEY_FEATURED_ID = "featuredId"

        private const val INVALID_ID = -1L
        /**
         * Marks a list type with no fixed toolbar title, so initUIComponents skips setTitle for
         * it.
         */
        private const val INVALID_RES_ID = -1
    }

    override val kodein by kodein()
    private val viewPool: ViewPool by instance()

    // The registry is created on first access
    override fun getLifecycle(): LifecycleRegistry {
        // The cast throws ClassCastException if the superclass lifecycle is not a
        // LifecycleRegistry. bindLifecycle adds the presenter's observers to this cached instance.
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }
    private lateinit var registry: LifecycleRegistry

    /**
     * Saved and restored through Pikkel.
     */
    private var type by state(VideoSeriesListType.MOOC)
    private var featuredCategoryId by state(INVALID_ID)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // With a null container no view is returned, and onViewCreated is then not called.
        return container?.inflate(R.layout.fragment_video_list)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        view.run {
            // Restoring comes first so that, on recreation, the saved type and category id are
            // kept rather than overwritten by the arguments.
            restoreInstanceState(savedInstanceState)
            initArguments(savedInstanceState)
            // The order matters: the presenter must exist before initUIComponents installs
            // callbacks that call it, and before fetchContents uses it.
            initPresenter()
            initUIComponents()
            fetchContents()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the Pikkel-backed type and featuredCategoryId so that restoreInstanceState can
        // recover them.
        saveInstanceState(outState)
    }

    private lateinit var presenter: VideoSeriesListContract.Presenter
    private lateinit var adapter: VideoSeriesListAdapter

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to the presenter. If a result arrives before onViewCreated sets the
        // lateinit presenter, this throws.
        ActivityResult.onResult(requestCode, resultCode, data).into(presenter)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    /**
     * The first lambda shows a generic error inside the list. The second is the retry, which
     * empties the adapter and requests the first page again.
     */
    override fun onFailed(error: HttpErrorResponse) {
        showError(
                requireView().findViewById<ConstraintLayout>(R.id.container),
                error,
                { adapter.showGenericError(it) },
                {
                    adapter.clearContents()
                    fetchContents()
                },
            )
    }

    override fun addVideoSeries(pagingData: Paginatable<VideoSeries>) {
        adapter.addMovieSeries(pagingData)
    }

    /**
     * Event archive items go through the adapter's archive path instead of addMovieSeries.
     */
    override fun addEventMovies(pagingData: Paginatable<VideoSeries>) {
        adapter.addArchiveMovie(pagingData)
    }

    /**
     * FEATURED has no fixed title in initUIComponents, so the title is set here from the loaded
     * category's name.
     */
    override fun addFeaturedSeries(featuredCategory: VideoSeriesFeaturedCategory) {
        requireView().findViewById<AcToolbar>(R.id.toolbar).setTitle(
            getString(R.string.home_featured_title, featuredCategory.title),
        )
        adapter.addMovieSeries(featuredCategory.videoSeries)
    }

    override fun refreshEventMovies(pagingData: Paginatable<VideoSeries>) {
        // Clearing first makes the new page replace the list rather than add to it.
        adapter.clearContents()
        adapter.addArchiveMovie(pagingData)
    }

    override fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).show()
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).hide()
    }

    override fun moveToTop() {
        requireView().findViewById<RecyclerView>(R.id.list).moveToTop()
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // Arguments are read only on first creation; later the restored state is used
        if (savedInstanceState == null) {
            // With no arguments, ordinal 0 is used and the category id stays INVALID_ID.
            type = VideoSeriesListType.of(arguments?.getInt(KEY_TYPE, 0) ?: 0)
            featuredCategoryId = arguments?.getLong(KEY_FEATURED_ID, INVALID_ID) ?: INVALID_ID
        }
    }

    private fun initPresenter() {
        presenter = VideoSeriesListPresenter(this)
    }

    private fun initUIComponents() {
        initRecyclerView()

        requireView().findViewById<AcToolbar>(R.id.toolbar).apply {
            showBackButton { activity?.onBackPressed() }
            // FEATURED and any other unlisted type fall to else, which leaves the toolbar title
            // unset here.
            val titleRes = when (type) {
                MOOC -> R.string.mooc_list_title
                EVENT_ARCHIVE -> R.string.event_video_listTitle
                TRENDING -> R.string.home_trending_title
                PERSONALIZED -> R.string.home_personalized_title
                else -> INVALID_RES_ID
            }
            if (titleRes != INVALID_RES_ID) {
                setTitle(getString(titleRes))
            }
        }
    }

    private fun initRecyclerView() {
        adapter = VideoSeriesListAdapter(requireContext()).apply {
            // The adapter supplies the page number to load. FEATURED has no branch, so scrolling a
            // featured list never loads more pages.
            setOnLoadMoreCallback { page ->
                when (type) {
                    MOOC -> presenter.fetchMoocs(PageRequestParam(page))
                    EVENT_ARCHIVE -> presenter.fetchArchiveEventMovies(PageRequestParam(page))
                    PERSONALIZED -> presenter.fetchPersonalized(PageRequestParam(page))
                    TRENDING -> presenter.fetchTrending(PageRequestParam(page))
                    else -> Unit
                }
            }
            // Event and series clicks both open VideoSeriesActivity with the item's id.
            setEventMovieClickCallback { videoSeries ->
                VideoSeriesActivity.start(this@VideoSeriesListFragment, videoSeries.id)
            }
            setSeriesClickCallback { series ->
                VideoSeriesActivity.start(this@VideoSeriesListFragment, series.id)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.list).apply {
            // The recycled view pool comes from the injected ViewPool, so item views can be reused
            // across lists that share it.
            setRecycledViewPool(viewPool.provideVideoList())
            overScrollMode = View.OVER_SCROLL_NEVER
            val manager = WrapContentGridLayoutManager(requireContext(), SPAN_SIZE).apply {
                recycleChildrenOnDetach = true
                // For example, with five series and a loading row, positions 0 to 4 take one
                // column each, while the loading row at position 5 takes both columns.
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int =
                        if (this@VideoSeriesListFragment.adapter.isLoadingItemPosition(position)) SPAN_SIZE else 1
                }
            }
            layoutManager = manager
            addItemDecoration(GridItemDividerDecoration(requireContext()))
        }

        // The adapter is attached after the layout manager and decoration are set up.
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
    }

    /**
     * Requests the first page without a PageRequestParam. The retry in onFailed calls it too, so
     * it must only start a load and keep no state of its own.
     */
    private fun fetchContents() {
        when (type) {
            EVENT_ARCHIVE -> presenter.fetchArchiveEventMovies()
            MOOC -> presenter.fetchMoocs()
            PERSONALIZED -> presenter.fetchPersonalized()
            TRENDING -> presenter.fetchTrending()
            FEATURED -> presenter.fetchFeatured(featuredCategoryId)
            else -> Unit
        }
    }

    /**
     * Adds nothing beyond the superclass teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
