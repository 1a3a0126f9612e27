/*
 * Hosts a tabbed pager for one user, passed in through fragment arguments. The user is held in
 * Pikkel state, so it is saved with the instance state and restored on recreation. onViewCreated
 * restores that state first, reads the arguments only on first creation, then builds the presenter
 * and the pager adapter for that user. moveToTop forwards to the current page when it is
 * Scrollable.
 */
package com.mellatro.academia.ui.mylist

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
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.Scrollable
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_my_library.*
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein

class MyLibraryFragment : RxFragment(), Pikkel by PikkelDelegate(), MyLibraryContract.View, Scrollable {
    override val kodein: Kodein by kodein()

    private var presenter: MyLibraryContract.Presenter? = null
    private var user: User by state(User.empty())

    private var registry: LifecycleRegistry? = null

    /**
     * Caches the parent lifecycle cast to LifecycleRegistry; the cast throws if the parent returns
     * another kind of lifecycle.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (registry == null) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            container?.inflate(R.layout.fragment_my_library)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before initArguments so a restored user is not overwritten by the original
        // arguments.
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

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun moveToTop() {
        // The cast throws if a different adapter type is attached to the pager; with no adapter,
        // nothing happens.
        val adapter = pager.adapter?.let { it as MyLibraryPagerAdapter }
        val fragment = adapter?.getItem(pager.currentItem)
        (fragment as? Scrollable)?.moveToTop()
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // With no arguments or no user stored under KEY_USER, the fragment falls back to
            // User.empty().
            user = arguments?.getParcelable(KEY_USER) ?: User.empty()
        }
    }

    private fun initPresenter() {
        presenter = MyLibraryPresenter(this)
    }

    private fun initUIComponents() {
        initPager()
    }

    private fun initPager() {
        // The adapter receives the user as it stands at this point, so it must be set up after the
        // user is restored or read.
        pager.adapter = MyLibraryPagerAdapter(childFragmentManager, requireContext(), user)
        tab.setupWithViewPager(pager)
    }

    companion object {
        private const val KEY_USER = "user"

        /**
         * Stores the user under KEY_USER, which initArguments reads on first creation.
         */
        fun create(user: User): MyLibraryFragment {
            val fragment = MyLibraryFragment()
            val args = Bundle()
            args.putParcelable(KEY_USER, user)
            fragment.arguments = args

            return fragment
        }
    }
}
