/*
 * Shows one VideoSeries in a RecyclerView. On first creation it takes the model from the fragment
 * arguments; after recreation it takes the model from state saved with Pikkel. onViewCreated
 * restores state, then reads arguments, then builds the presenter and the list, so the adapter
 * gets the model those first two steps chose. Tapping a user opens a professor or profile screen
 * depending on isProfessor. Tapping an attachment hands its URL and MIME type to
 * ExternalAppFacade, but only when the user manager reports an academia user.
 */
package com.mellatro.academia.ui.videoseries

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.usecase.ExternalAppFacade
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_movie_series_detail.*
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class VideoSeriesDetailFragment : RxFragment(),
    VideoSeriesDetailContract.View,
    Pikkel by PikkelDelegate() {

    private lateinit var presenter: VideoSeriesDetailContract.Presenter
    override val kodein by kodein()

    private lateinit var registry: LifecycleRegistry

    private lateinit var adapter: VideoSeriesDetailAdapter
    /**
     * Pikkel's state delegate writes this into the instance-state bundle on save and reads it back
     * on restore; it starts as VideoSeries.empty().
     */
    private var model: VideoSeries by state(VideoSeries.empty())

    private val externalAppFacade by instance<ExternalAppFacade>()
    private val manager by instance<AcademiaUserManager>()

    /**
     * The superclass lifecycle is cast and cached on the first call; the cast throws
     * ClassCastException if that lifecycle is not a LifecycleRegistry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    /**
     * When container is null this returns null, so the fragment gets no view and onViewCreated
     * does not run.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        container?.inflate(R.layout.fragment_movie_series_detail)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run before initArguments and initRecyclerView, because after recreation the
        // restored model is the only source of data.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    private fun initPresenter() {
        presenter = VideoSeriesDetailPresenter(this)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // After recreation the restored model is kept and the arguments are not read again. A
        // missing argument falls back to an empty series.
        if (savedInstanceState != null) return
        model = arguments?.getParcelable(KEY_MOVIE_SERIES) ?: VideoSeries.empty()
    }

    private fun initUIComponents() {
        initRecyclerView()

    }

    private fun initRecyclerView() {

        adapter = VideoSeriesDetailAdapter(requireContext()).apply {
            setUserCallback { user, view ->
                when (user.isProfessor) {
                    true -> ProfessorActivity.start(this@VideoSeriesDetailFragment, user, view)
                    false -> ProfileActivity.start(this@VideoSeriesDetailFragment, user, view)
                }
            }
            setAttachmentFileCallback { videoSeriesDocument ->
                if (manager.isAcademiaUser()) {
                    externalAppFacade.launch(
                        this@VideoSeriesDetailFragment,
                        Uri.parse(videoSeriesDocument.url),
                        videoSeriesDocument.mimeType
                    )
                }
            }
        }

        list.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            adapter = this@VideoSeriesDetailFragment.adapter
        }

        // This is called after the adapter is attached, so the list is filled with the model
        // chosen during restore or argument reading.
        adapter.initDetail(model)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val KEY_MOVIE_SERIES = "video-series"

        /**
         * Stores the model under the same key that initArguments reads back.
         */
        fun create(model: VideoSeries): VideoSeriesDetailFragment =
            VideoSeriesDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_MOVIE_SERIES, model)
                }
            }

    }

}
