/*
 * Shows the list for one HomeReadMoreType. The fragment reads the type from its arguments, or from
 * Pikkel-saved state after recreation, and then creates a HomeMoreListPresenter. That presenter
 * shares the fragment's Kodein container and subscribes itself to the fragment's lifecycle through
 * bindLifecycle.
 */
package com.mellatro.academia.ui.homemore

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
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.HomeReadMoreType
import com.trello.rxlifecycle3.components.support.RxFragment
import org.kodein.di.android.support.kodein

class HomeMoreListFragment : RxFragment(), HomeMoreListContract.View, Pikkel by PikkelDelegate() {
    override val kodein by kodein()
    private var presenter: HomeMoreListContract.Presenter? = null

    private lateinit var registry: LifecycleRegistry
    /**
     * Caches the lifecycle from the superclass, cast to LifecycleRegistry, on first access. Later
     * calls, including the ones from bindLifecycle, reuse that same registry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    private var type by state(HomeReadMoreType.UNKNOWN)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return container?.inflate(R.layout.fragment_home_more_list)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring runs before initArgument, so the saved type wins over the arguments. The
        // presenter is created only once the view exists.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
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

    private fun initArgument(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) return
        // If the fragment has no arguments bundle, the type falls back to UNKNOWN's ordinal.
        // create() always puts the key in.
        type = HomeReadMoreType.of(arguments?.getInt(KEY_TYPE) ?: HomeReadMoreType.UNKNOWN.ordinal)
    }

    private fun initPresenter() {
        // Constructing the presenter registers it on this fragment's lifecycle through
        // bindLifecycle.
        presenter = HomeMoreListPresenter(this)
    }

    private fun initUIComponents() {

    }

    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    override fun onFailed(error: HttpErrorResponse) {

    }

    companion object {
        private const val KEY_TYPE = "type"

        /**
         * Stores the ordinal under KEY_TYPE, which initArgument reads back with getInt.
         */
        fun create(type: HomeReadMoreType): HomeMoreListFragment {
            val fragment = HomeMoreListFragment()
            val bundle = Bundle().apply {
                putInt(KEY_TYPE, type.ordinal)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
