/*
 * Lets the user review and change their tags on a settings screen. The starting user tags arrive
 * through the arguments built by create and are kept in saved state. When the view is created, and
 * on each swipe refresh, the presenter is asked for the full tag list. The fragment then shows
 * that list in a wrapping flexbox grid. Tapping an item or the save button sends the current
 * user's uid with the selected tag ids to the presenter. The presenter answers through the View
 * callbacks for tags, progress, errors, completion and finishing.
 */
package com.mellatro.academia.ui.settings.tags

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
import com.google.android.material.snackbar.Snackbar
import com.mellatro.academia.R
import com.mellatro.academia.extension.getColorCompat
import com.mellatro.academia.extension.hideProgress
import com.mellatro.academia.extension.initAcademiaTheme
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setBackgroundColor
import com.mellatro.academia.extension.showProgress
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Tag
import com.mellatro.academia.model.UserTag
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.registration.TagListAdapter
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_setting_tag.*
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class TagSettingsFragment : RxFragment(), Pikkel by PikkelDelegate(), TagSettingsContract.View, ErrorHandler by ErrorHandlerDelegate(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        private const val TAGS = "tags"

        /**
         * Builds a fragment whose arguments carry the given user tags under the TAGS key;
         * initArguments reads them back.
         */
        fun create(tags: List<UserTag>) =
            TagSettingsFragment()
                .apply {
                    arguments = Bundle().apply {
                        // Copied into an ArrayList because putParcelableArrayList needs one.
                        putParcelableArrayList(TAGS, ArrayList(tags))
                    }
                }
    }

    private lateinit var presenter: TagSettingsContract.Presenter
    override val kodein: Kodein by kodein()
    private val manager: AcademiaUserManager by instance()

    /**
     * Starts as an empty list. Pikkel's state delegate writes this in onSaveInstanceState and
     * reads it back in onViewCreated, so the tags survive recreation.
     */
    private var userTags: List<UserTag> by state(listOf())

    private lateinit var adapter: TagListAdapter

    private lateinit var registry: LifecycleRegistry

    /**
     * With a null container nothing is inflated, so the fragment has no view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        container?.inflate(R.layout.fragment_setting_tag)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring must run before initArguments, which skips the arguments when saved state
        // exists, so a restored value is never overwritten.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        // The presenter must exist before getTags runs. The adapter is set up before that call
        // too, because refreshTags uses the lateinit adapter and would throw if it ran earlier.
        initPresenter()
        initUIComponents()
        presenter.getTags()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * Creates the registry lazily so the lifecycle is available before it is first needed.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!this::registry.isInitialized) registry = super.getLifecycle() as LifecycleRegistry
        return this.registry
    }

    /**
     * Adds observers to this fragment's registry so they follow the fragment's lifecycle.
     */
    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A missing arguments bundle or key gives an empty list.
            userTags = arguments?.getParcelableArrayList<UserTag>(TAGS) ?: listOf()
        }
    }

    private fun initUIComponents() {
        tagRefresh.setOnRefreshListener(this)
        tagRefresh.initAcademiaTheme()

        adapter = TagListAdapter(requireContext())
        // Each tap sends the whole current selection, not just the tapped tag.
        adapter.setOnItemClick {
            presenter.registerTags(manager.self.uid, adapter.getSelectedTags().map { it.id })
        }

        // Lays tags out in rows that wrap and centre, with items stretched to a common row height.
        val layoutManager = FlexboxLayoutManager(requireContext()).apply {
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.CENTER
            alignItems = AlignItems.STRETCH
        }
        tagContainer.layoutManager = layoutManager
        tagContainer.adapter = adapter

        toolbar.setTitle(getString(R.string.video_tag_title))
        // Sends the same data as an item tap plus a trailing true flag, whose meaning lies with
        // the presenter.
        toolbar.showRightButton(R.string.saveProfile) {
            presenter.registerTags(manager.self.uid, adapter.getSelectedTags().map { it.id }, true)
        }
        toolbar.showBackButton { requireActivity().onBackPressed() }
    }

    private fun initPresenter() {
        // Presenterの準備
        presenter = TagSettingsPresenter(this)
    }

    override fun refreshTags(tags: List<Tag>) {
        // Passes the stored user tags along with the fetched list, so the adapter receives both
        // together.
        adapter.setTags(tags, userTags)
    }

    override fun onFailed(error: HttpErrorResponse) {
        showError(container, error)
    }

    override fun showProgress() {
        tagRefresh.showProgress()
    }

    override fun hideProgress() {
        tagRefresh.hideProgress()
    }

    /**
     * Runs on swipe-to-refresh and refetches the whole tag list.
     */
    override fun onRefresh() {
        presenter.getTags()
    }

    override fun onFinish() {
        requireActivity().onBackPressed()
    }

    /**
     * Shows a long snackbar once the presenter reports that the save has completed.
     */
    override fun showComplete() {
        Snackbar.make(
            container,
            getString(R.string.complete_category_setting),
            Snackbar.LENGTH_LONG
        )
            .setBackgroundColor(R.color.acLikeActive)
            .setActionTextColor(requireContext().getColorCompat(R.color.acTextColorMain))
            .show()
    }
}
