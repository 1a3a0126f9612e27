/*
 * Hosts the event list screen: a single fragment built for an EventListType. The companion's
 * start() puts that type into the launch intent with a shared-element transition. On first
 * creation onCreate reads the type from the intent; after recreation Pikkel restores it from the
 * saved bundle instead. The fragment is added only on first creation.
 */
package com.mellatro.academia.ui.eventlist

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
import com.mellatro.academia.ui.eventlist.data.EventListType
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class EventListActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {
    /*************************************************************************
     * lifecycle
     *************************************************************************/

    override fun attachBaseContext(newBase: Context?) {
        // Fall back to the unwrapped context when wrapping is not possible
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    /**
     * The order of these steps matters: the layout must exist before the fragment goes into
     * R.id.container, and restoring state before initArguments lets a recreated activity keep its
     * earlier type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_list)
        // Pikkel fills the state-delegated properties, such as type, from the bundle; with a null
        // bundle they keep their defaults.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        // After recreation the fragment manager brings back the earlier fragment, so adding
        // another here would stack a second copy in the container.
        if (savedInstanceState == null) initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /*************************************************************************
     * arguments, binding, initialize parts
     *************************************************************************/

    private fun initArguments(savedInstanceState: Bundle?) {
        // A recreated activity already has its type from the saved state, so the intent is read
        // only on first creation.
        if (savedInstanceState == null) {
            // With no intent the method returns and type stays at its NORMAL default.
            val intent = intent ?: return
            type = intent.getSerializableExtra(KEY_TYPE) as EventListType
        }
    }

    private fun initUIComponent() {
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, EventListFragment.create(type))
            // commitNow adds the fragment synchronously, so it is attached before onCreate
            // returns.
            commitNow()
        }
    }

    /*************************************************************************
     * property
     *************************************************************************/

    private var type: EventListType by state(EventListType.NORMAL)

    /*************************************************************************
     * static
     *************************************************************************/

    companion object {
        private const val KEY_TYPE = "type"

        // Launches this activity from a fragment; with the default empty sharedViews the
        // transition gets no shared element pairs.
        fun start(fragment: Fragment, type: EventListType, sharedViews: List<View> = emptyList()) {
            val activity = fragment.requireActivity()
            val sharedElements = fragment.createSharedElements(sharedViews)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *sharedElements)
            val intent = Intent(fragment.requireContext(), EventListActivity::class.java)
                    .putExtra(KEY_TYPE, type)
            intent.start(fragment, options)
        }
    }

}
