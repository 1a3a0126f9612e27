/*
 * Hosts one MyListTabFragment in single display mode for a user passed in the intent. Pikkel keeps
 * that user across recreation. onCreate restores the saved state first. It then reads the intent
 * extra only on a fresh start, and adds the fragment only if the container is empty. The companion
 * start builds the launch intent and a scene transition from the calling fragment.
 */
package com.mellatro.academia.ui.mylist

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
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.mylist.data.LibraryDisplayType
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlin.properties.ReadWriteProperty

class MyListActivity : AppCompatActivity(), Pikkel {
    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump so that view inflation in this activity passes
        // through its interceptors; a null context is passed on unchanged.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) })
    }

    private val pikkelDelegate = PikkelDelegate()

    /**
     * Pikkel-backed property: saveInstanceState writes it to the bundle and restoreInstanceState
     * reads it back, falling back to User.empty().
     */
    private var user: User by state(User.empty())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_list)
        // Restore before initArguments and initUIComponent, so both see the saved user on a
        // recreated activity.
        restoreInstanceState(savedInstanceState)

        initArguments(savedInstanceState)

        initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // Runs only on a fresh start, so the user restored after recreation is not overwritten by
        // the intent; a missing extra gives User.empty().
        if (savedInstanceState == null && intent != null) {
            user = intent?.getParcelableExtra(KEY_USER) ?: User.empty()
        }
    }

    private fun initUIComponent() {
        // After recreation the FragmentManager has already restored the fragment, and adding
        // another would stack a duplicate in the container.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        supportFragmentManager.beginTransaction()
            .add(
                R.id.container,
                MyListTabFragment.create(user, LibraryDisplayType.SINGLE)
            )
            .commitNow()
    }

    override fun getPikkelBundle(): Bundle? {
        return pikkelDelegate.pikkelBundle
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        pikkelDelegate.restoreInstanceState(savedInstanceState)
    }

    override fun saveInstanceState(outState: Bundle?) {
        pikkelDelegate.saveInstanceState(outState)
    }

    override fun <T : Any> state(initialValue: T): ReadWriteProperty<Pikkel, T> {
        return pikkelDelegate.state(initialValue)
    }

    companion object {
        private const val KEY_USER = "user"

        fun start(
            fragment: Fragment,
            user: User,
            sharedViews: List<View> = emptyList()
        ) {
            val activity = fragment.requireActivity()
            // Each shared view becomes a transition element; with the default empty list the scene
            // transition runs without shared elements.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                *fragment.createSharedElements(sharedViews)
            )
            val intent =
                Intent(fragment.requireContext(), MyListActivity::class.java).putExtra(KEY_USER, user)
            intent.start(fragment, options)
        }
    }
}
