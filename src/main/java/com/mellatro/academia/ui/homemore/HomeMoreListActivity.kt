/*
 * Hosts a single HomeMoreListFragment for the HomeReadMoreType passed in by the launching
 * fragment. The type travels from start() as an intent extra holding the enum ordinal, is read
 * once into the Pikkel-backed state property, and is then handed to the fragment. Pikkel saves and
 * restores that property across recreation, so the intent is only read on a fresh launch.
 */
package com.mellatro.academia.ui.homemore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.createSharedElements
import com.mellatro.academia.extension.start
import com.mellatro.academia.params.HomeReadMoreType
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class HomeMoreListActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {
    private var type by state(HomeReadMoreType.UNKNOWN)

    /**
     * Wraps the base context with ViewPump so that view inflation in this activity passes through
     * ViewPump's interceptors; a null context is passed through unwrapped.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_more_list)
        // The state must be restored before initArgument runs, so that a recreated activity keeps
        // its saved type. The fragment is built last, after type has its final value.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        // After recreation the type comes from the saved state, so it must not be overwritten from
        // the intent.
        if (savedInstanceState != null) return
        type = HomeReadMoreType.of(intent?.getIntExtra(KEY_TYPE, HomeReadMoreType.UNKNOWN.ordinal) ?: HomeReadMoreType.UNKNOWN.ordinal)
    }

    private fun initUIComponents() {
        // The FragmentManager re-adds its fragments after recreation, so adding again here would
        // stack a second fragment in the container. commitNow applies the transaction
        // synchronously.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        supportFragmentManager.beginTransaction()
            .add(R.id.container, HomeMoreListFragment.create(type))
            .commitNow()
    }

    companion object {
        private const val KEY_TYPE = "type"

        /**
         * With no sharedView, the scene-transition options carry no shared elements. Otherwise the
         * shared-element pairs come from createSharedElements for that single view.
         */
        fun start(fragment: Fragment, type: HomeReadMoreType, sharedView: View? = null) {
            val activity = fragment.requireActivity()
            val options = when (sharedView) {
                null -> ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
                else -> ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    *fragment.createSharedElements(listOf(sharedView))
                )
            }

            val intent = Intent(fragment.requireContext(), HomeMoreListActivity::class.java)
                .putExtra(KEY_TYPE, type.ordinal)
            intent.start(fragment, options)
        }
    }
}
