/*
 * Shows the list of downloaded video series and hands loading and deleting to a presenter, which
 * reports back through the View callbacks that fill the adapter or toggle the progress indicator.
 * onViewCreated sets things up in a fixed order: restore state, subscribe to the bus, create the
 * presenter, build the list and toolbar, and only then request the data. A
 * DownloadSeriesUpdateEvent on the bus triggers a full reload. A DownloadSeriesMenuEvent with the
 * remove row deletes that series through the presenter.
 */
package com.mellatro.academia.ui.offline

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.data.ContextMenuParam
import com.mellatro.academia.ui.common.data.ContextMenuRow
import com.mellatro.academia.ui.common.widget.ContextMenuDialogFragment
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.DownloadSeriesMenuEvent
import com.mellatro.academia.util.observer.event.DownloadSeriesUpdateEvent
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_downloaded_series_list.*
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class DownloadedSeriesListFragment : RxFragment(), Pikkel by PikkelDelegate(),
    DownloadedSeriesListContract.View, Scrollable {

    override val kodein: Kodein by kodein()
    private val bus: RxBus by instance()
    /**
     * Assigned in initPresenter, which onViewCreated calls right after initBus, so it must be set
     * before either bus callback or adapter callback uses it.
     */
    private lateinit var presenter: DownloadedSeriesListContract.Presenter

    /**
     * Holds the registry that getLifecycle returns, so observers added through bindLifecycle go to
     * the same object every time.
     */
    lateinit var registry: LifecycleRegistry

    private lateinit var adapter: DownloadedSeriesListAdapter

    override fun getLifecycle(): LifecycleRegistry {
        // Created on first access so it is available before the fragment's own lifecycle setup
        if (!::registry.isInitialized) {
            // The cast assumes the superclass lifecycle is a LifecycleRegistry; if it is not, the
            // cast throws.
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null container this returns null, and Android then skips onViewCreated, so no
        // setup or load happens.
        return container?.inflate(R.layout.fragment_downloaded_series_list)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first so Pikkel-backed fields hold their saved values before any later step reads
        // them.
        restoreInstanceState(savedInstanceState)
        initBus()
        initPresenter()
        initUIComponents()
        // Called last because it needs both the presenter and the adapter that receives the
        // result.
        presenter.getDownloadedSeries()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the Pikkel-backed fields into the same bundle that restoreInstanceState reads on
        // recreation.
        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onGetDownloadedSeries(list: List<DownloadVideoSeries>) {
        // Passes the whole result to the adapter, which rebuilds the list from it.
        adapter.initList(list)
    }

    override fun refreshDownloads(seriesId: Long) {
        // Only the series with this id is refreshed, not the whole list.
        adapter.refreshDownloadMovies(seriesId)
    }

    override fun onFailed(error: HttpErrorResponse) {
    }

    override fun showProgress() {
        progress.show()
    }

    override fun hideProgress() {
        progress.hide()
    }

    override fun moveToTop() {
        list.moveToTop()
    }

    //region Private

    private fun initPresenter() {
        presenter = DownloadedSeriesListPresenter(this)
    }

    private fun initUIComponents() {
        adapter = DownloadedSeriesListAdapter(requireContext()).apply {
            setSeriesClickCallback{
                // A normal tap opens the episode list for the tapped series, using its title and
                // id.
                DownloadedEpisodeListActivity.start(this@DownloadedSeriesListFragment, it.title, it.seriesId)
            }
            setDisableSeriesClickCallback{
                // A tap on a disabled series opens a context menu of type DOWNLOAD_SERIES for that
                // series instead of navigating.
                ContextMenuDialogFragment.create(
                        ContextMenuParam(
                                ContextMenuParam.ContextMenuType.DOWNLOAD_SERIES,
                                downloadVideoSeries = it
                        ))
                        .showDialog(requireFragmentManager())
            }
        }

        list.run {
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            // The list uses NoInitScrollLinearLayoutManager rather than a plain
            // LinearLayoutManager.
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            adapter = this@DownloadedSeriesListFragment.adapter
        }

        toolbar.run {
            // The back button simply forwards to the host activity's back handling.
            showBackButton { activity?.onBackPressed() }
            setTitle(getString(R.string.download_series_toolbar_title))
        }
    }

    private fun initBus() {
        // Both subscriptions are bound to the fragment lifecycle and delivered on the main thread,
        // so UI work in the handlers happens there.
        bus.toFilteredObservable(DownloadSeriesUpdateEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(
                onNext = {
                    presenter.getDownloadedSeries()
                }
            )
        bus.toFilteredObservable(DownloadSeriesMenuEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(
                onNext = {
                    Handler().post { handleContextMenuEvent(it as DownloadSeriesMenuEvent) }
                }
            )
    }

    fun handleContextMenuEvent(event: DownloadSeriesMenuEvent) {
        // Only the remove row is acted on; other row types are ignored.
        when (event.pair.first) {
            ContextMenuRow.RowType.DOWNLOAD_SERIES_REMOVE -> {
                // The series id is taken from the second element of the event's pair.
                presenter.deleteDownloadMovieSeries(event.pair.second.seriesId)
            }
            else -> {}
        }
    }


    //endregion

    companion object {
        fun create(): DownloadedSeriesListFragment {
            // Takes no arguments, so the fragment carries no setup bundle.
            return DownloadedSeriesListFragment()
        }
    }
}
