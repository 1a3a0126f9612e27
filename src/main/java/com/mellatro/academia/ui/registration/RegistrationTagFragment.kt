/*
 * Runs one registration step in which the user picks tags from a list laid out as wrapping rows.
 * The registering user arrives in the fragment arguments and is kept across recreation through
 * Pikkel state. When the view is created, the fragment restores state, reads the arguments, builds
 * the presenter and wires the UI, then asks for tags. The presenter answers through the View
 * callbacks: progress, refreshTags, onFailed and onComplete. The registration button sends the
 * user's uid and the adapter's selected tags back to the presenter.
 */
package com.mellatro.academia.ui.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hideProgress
import com.mellatro.academia.extension.initAcademiaTheme
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.showProgress
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Tag
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_registration_tags.*
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein

/**
 * Error display comes from ErrorHandlerDelegate, and saved-state handling comes from
 * PikkelDelegate.
 */
class RegistrationTagFragment : RxFragment(), ErrorHandler by ErrorHandlerDelegate(), Pikkel by PikkelDelegate(),
    RegistrationTagContract.View, SwipeRefreshLayout.OnRefreshListener {

    companion object {
        private const val KEY_USER = "user"

        /**
         * Stores the user under KEY_USER, which is where initArguments looks for it.
         */
        fun create(user: User): RegistrationTagFragment {
            return RegistrationTagFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable(KEY_USER, user)
                arguments = bundle
            }
        }
    }

    override val kodein: Kodein by kodein()
    /**
     * Starts as User.empty() and is written into outState by saveInstanceState and read back by
     * restoreInstanceState.
     */
    private var user: User by state(User.empty())
    private lateinit var adapter: TagListAdapter
    private lateinit var presenter: RegistrationTagContract.Presenter
    private lateinit var registry: LifecycleRegistry

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflate(R.layout.fragment_registration_tags)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring comes first, and initArguments runs only when there is no saved bundle, so a
        // restored user is never overwritten by the arguments.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()

        // Starts the first load; a swipe refresh repeats it through onRefresh.
        presenter.getTags()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    // Created lazily, since the lifecycle can be requested before field initialization
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            // The cast throws if the superclass lifecycle is not a LifecycleRegistry.
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    /**
     * Lets the presenter attach observers to this fragment's lifecycle.
     */
    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // With missing arguments, the fragment continues with an empty user rather than
            // failing.
            user = arguments?.getParcelable(KEY_USER) ?: User.empty()
        }
    }

    private fun initUIComponents() {
        tagRefresh.setOnRefreshListener(this)
        tagRefresh.initAcademiaTheme()

        adapter = TagListAdapter(requireContext())

        // Tags flow left to right, wrap onto new lines, and each line is centred.
        val layoutManager = FlexboxLayoutManager(requireContext()).apply {
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.CENTER
            alignItems = AlignItems.STRETCH
        }
        tagContainer.layoutManager = layoutManager
        tagContainer.adapter = adapter

        toolbar.setTitle(getString(R.string.registration_step_4))
        toolbar.showBackButton { requireActivity().onBackPressed() }

        registrationButton.setOnNotTwiceClickListener {
            // Sends whatever the adapter reports as selected at the moment of the click, which may
            // be an empty list.
            presenter.doRegistration(user.uid, adapter.getSelectedTags())
        }
    }

    private fun initPresenter() {
        presenter = RegistrationCategoryPresenter(this)
    }

    /**
     * Replaces the content with the error panel; it is handed to showError below as the generic
     * fallback.
     */
    private fun showGenericError(message: String) {
        emptyTitle.text = message
        genericError.show()
        contentLayout.gone()
    }

    private fun hideGenericError() {
        genericError.gone()
        contentLayout.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /* - - - View - - - */

    override fun showProgress() = tagRefresh.showProgress()

    override fun hideProgress() = tagRefresh.hideProgress()

    override fun onComplete() {
        // Passes on the same user that was used for registration.
        RegistrationCompleteActivity.start(this, user)
    }

    override fun refreshTags(tags: List<Tag>) {
        adapter.setTags(tags)
    }

    override fun onFailed(error: HttpErrorResponse) {
        // Delegates to ErrorHandler with the container view and showGenericError as the fallback
        // display.
        showError(container, error, ::showGenericError)
    }

    /* - - - SwipeRefreshLayout.OnRefreshListener - - - */
    override fun onRefresh() = presenter.getTags()

    /* - - - OnBackPressed - - - */
    fun onBackPressed() {
        // Only hides a visible error panel and returns nothing, so the host that calls this
        // decides whether back navigation continues.
        if (genericError.isShown) {
            hideGenericError()
        }
    }
}
