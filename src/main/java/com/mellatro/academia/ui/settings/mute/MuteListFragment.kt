/*
 * Screen that lists the muted users and lets each be opened or unmuted. It builds a presenter and
 * an adapter, then asks for the first page. The presenter answers through this fragment's view
 * methods, and the adapter's callbacks send load-more, profile and unmute actions back. The
 * presenter registers itself on this fragment's lifecycle when it is built.
 */
package com.mellatro.academia.ui.settings.mute

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.showError
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.profile.ProfileActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_mute_list.*
import org.kodein.di.android.support.kodein

class MuteListFragment : RxFragment(), Pikkel by PikkelDelegate(), MuteListContract.View, Scrollable {

    private lateinit var presenter: MuteListContract.Presenter
    private lateinit var adapter: MuteListAdapter

    private lateinit var registry: LifecycleRegistry

    /**
     * Caches the lifecycle from super on first use so that bindLifecycle and later callers share
     * one registry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override val kodein by kodein()

    companion object {
        fun create(): MuteListFragment {
            return MuteListFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // If there is no container, null is returned and the fragment has no view.
        return container?.inflate(R.layout.fragment_mute_list)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pairs with saveInstanceState in onSaveInstanceState to restore Pikkel-held state from
        // the bundle.
        restoreInstanceState(savedInstanceState)
        // The presenter must exist before the adapter callbacks and the fetch use it. The adapter
        // must exist before onUpdateMuteList runs, otherwise the lateinit access throws.
        initPresenter()
        initUIComponents()
        // The default PageRequestParam is used for the opening request. Later pages come from the
        // load-more callback.
        presenter.fetchMuteUser(PageRequestParam())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onUpdateMuteList(list: Paginatable<User>) {
        // Called from the presenter's onSuccess with each page it fetched.
        adapter.addMutedUsers(list)
    }

    override fun onFailed(error: HttpErrorResponse) {
        list.showError(error)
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

    private fun initPresenter() {
        presenter = MuteListPresenter(this)
    }

    private fun initUIComponents() {
        adapter = MuteListAdapter(requireContext()).apply {
            // The page number the adapter supplies is wrapped in a PageRequestParam for the next
            // fetch.
            setOnLoadMoreCallback { page ->
                presenter.fetchMuteUser(PageRequestParam(page))
            }
            setUserClickCallback { user, view ->
                ProfileActivity.start(this@MuteListFragment, user, view)
            }
            setDeleteMuteClickCallback {
                // Only the user's uid is passed, and the current user's id is added by the
                // presenter.
                presenter.deleteMuteUser(it.uid)
            }
        }

        list.run {
            overScrollMode = View.OVER_SCROLL_NEVER
            // Set before the adapter is attached so the list is laid out by this manager.
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
        }
        list.adapter = adapter

        toolbar.run {
            showBackButton {
                // When the fragment is detached, activity is null and the back button does
                // nothing.
                activity?.onBackPressed()
            }
            setTitle(getString(R.string.mute_list_title))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
