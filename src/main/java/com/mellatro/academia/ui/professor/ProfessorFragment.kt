/*
 * Shows a professor's profile and summary in a list, and keeps the displayed user in saved state
 * through the Pikkel delegate so it survives recreation. onViewCreated runs a fixed sequence:
 * restore saved state, resolve the user, build the presenter, wire the adapter, then request the
 * summary. The presenter reports back through showProgress, hideProgress, updateSummary and
 * onFailed. A failure goes to the error handler delegate with a retry that repeats the summary
 * request. Adapter callbacks open event or video-series screens, or hand links to goto_ and the
 * external app launcher.
 */
package com.mellatro.academia.ui.professor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.UriParams
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.goto_
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.ProfessorSummary
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.usecase.ExternalAppFacade
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class ProfessorFragment : RxFragment(), ErrorHandler, ProfessorContract.View, Pikkel {

    private val errorHandlerDelegate = ErrorHandlerDelegate()
    private val pikkelDelegate = PikkelDelegate()
    override fun <T> state(initial: T) = pikkelDelegate.state(initial)
    override fun getPikkelBundle() = pikkelDelegate.getPikkelBundle()
    override fun restoreInstanceState(savedInstanceState: Bundle?) =
            pikkelDelegate.restoreInstanceState(savedInstanceState)
    override fun saveInstanceState(outState: Bundle?) = pikkelDelegate.saveInstanceState(outState)

    private lateinit var presenter: ProfessorContract.Presenter

    override val kodein by kodein()

    // Lifecycle handed out to observers bound through bindLifecycle
    internal var registry:  LifecycleRegistry? = null
    /**
     * On the first call the superclass lifecycle is cast to LifecycleRegistry and kept in
     * registry, so later calls and bindLifecycle observers all get that same instance.
     */
    override fun getLifecycle(): LifecycleRegistry =
            registry ?: (super.getLifecycle() as LifecycleRegistry).also { registry = it }

    /**
     * As Pikkel state, user is written by saveInstanceState and read back by restoreInstanceState;
     * it starts as User.empty().
     */
    private var user by state(User.empty())

    private val externalAppFacade: ExternalAppFacade by instance()
    private val uriParams: UriParams by instance()

    private val manager: AcademiaUserManager by instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When container is null this returns null, so no view is created.
        return container?.inflate(R.layout.fragment_professor)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must come before initArguments, which assigns user only when savedInstanceState is
        // null; on recreation user keeps the restored value.
        restoreInstanceState(savedInstanceState)

        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()
        // fetchSummary runs last because the presenter and adapter it leads to must already exist.
        fetchSummary()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    private lateinit var adapter: ProfessorAdapter

    override fun showError(
            view: View,
            error: HttpErrorResponse,
            func: ((String) -> Unit)?,
            retryCallback: (() -> Unit)?
    ) {
        errorHandlerDelegate.showError(view, error, func, retryCallback)
    }

    override fun onFailed(error: HttpErrorResponse) {
        // Error text is passed to the adapter's generic error display, and the retry callback
        // calls fetchSummary again.
        showError(this.requireView().findViewById<ConstraintLayout>(R.id.container)!!, error, { adapter.showGenericError(it) }, { fetchSummary() })
    }

    override fun showProgress() {
        // The spinner is shown only while user is empty; with a user set, this call does nothing.
        if (user.isEmpty()) {
            this.requireView().findViewById<ProgressBar>(R.id.progress)!!.show()
        }
    }

    override fun hideProgress() {
        this.requireView().findViewById<ProgressBar>(R.id.progress)!!.gone()
    }

    override fun updateSummary(summary: ProfessorSummary) {
        // With a user set, initRecyclerView has already passed the profile to initProfessor, so
        // the summary is inserted; otherwise the adapter is initialised from the summary alone.
        if (!user.isEmpty()) {
            adapter.insertSummary(summary)
        } else {
            adapter.initSummary(summary)
        }
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // Arguments are read only on first creation; after recreation, restored state is kept.
        if (savedInstanceState == null) {
            user = arguments?.getParcelable(KEY_USER) ?: User.empty()

            if (!user.isEmpty()) {
                // A cached entry for the same uid in the user manager replaces the argument user;
                // without one, the argument user stays.
                user = manager.professorCache[user.uid] ?: user
            }
        }
    }

    private fun initPresenter() {
        presenter = ProfessorPresenter(this)
    }

    private fun initUIComponents() {
        initRecyclerView()
    }

    private fun initRecyclerView() {
        adapter = ProfessorAdapter(requireContext()).also {
            it.setOnClickEventCallback { EventActivity.start(this, it) }
            it.setOnclickSeriesCallback { VideoSeriesActivity.start(this, it.id) }
            it.setOnExternalCallback { uri ->
                uri.goto_(uriParams, this) {
                    externalAppFacade.launch(this@ProfessorFragment, uri)
                }
            }
            it.setOnClickEventMovieCallback { series -> VideoSeriesActivity.start(this, series.id) }
        }
        this.requireView().findViewById<RecyclerView>(R.id.list)!!.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager =
                    NoInitScrollLinearLayoutManager(requireContext())
        }
        // The adapter is attached after the layout manager is set on the same RecyclerView.
        this.requireView().findViewById<RecyclerView>(R.id.list)!!.adapter = adapter
        // The profile header is filled only for a non-empty user; an empty one leads to finish in
        // fetchSummary.
        if (!user.isEmpty()) {
            adapter.initProfessor(user)
        }
    }

    private fun fetchSummary() {
        // An empty user finishes the host activity, while a user whose professorInfo is null makes
        // no request at all.
        if (!user.isEmpty()) {
            user.professorInfo?.let {
                presenter.fetchSummary(it)
            }
        } else {
            requireActivity().finish()
        }
    }

    companion object {

        private const val KEY_USER = "user"

        /**
         * The user is stored under KEY_USER; the default empty user makes the fragment finish its
         * activity once its view is created.
         */
        fun create(user: User = User.empty()) = ProfessorFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_USER, user)
            }
        }
    }
}
