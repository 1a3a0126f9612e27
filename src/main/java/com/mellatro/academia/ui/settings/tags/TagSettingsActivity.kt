/*
 * Hosts the tag settings screen, which callers launch with a list of user tags. The activity keeps
 * those tags as saved state and hands them to a single fragment in its container. On first
 * creation the tags come from the intent extra; after recreation Pikkel restores them from the
 * saved bundle instead.
 */
package com.mellatro.academia.ui.settings.tags

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commitNow
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.UserTag
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class TagSettingsActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {
        private const val TAGS = "tags"

        fun start(activity: Activity, tags: List<UserTag>) {
            // Wrapped in ArrayList so the list is passed as a Parcelable list extra.
            Intent(activity.applicationContext, TagSettingsActivity::class.java)
                .putParcelableArrayListExtra(TAGS, ArrayList(tags))
                .start(activity)
        }

        fun start(fragment: Fragment, tags: List<UserTag>) {
            Intent(fragment.requireContext(), TagSettingsActivity::class.java)
                .putParcelableArrayListExtra(TAGS, ArrayList(tags))
                .start(fragment)
        }
    }

    /**
     * Delegated to Pikkel state, so saveInstanceState writes it and restoreInstanceState reads it
     * back.
     */
    private var tags: List<UserTag> by state(emptyList())

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump; a null base is passed through unchanged.
        super.attachBaseContext(
            newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_tag)
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        // Runs after the tags are set, because the fragment is created from them.
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArgument(savedInstance: Bundle?) {
        if (savedInstance == null) {
            // A missing extra yields an empty list rather than null.
            tags = intent?.getParcelableArrayListExtra<UserTag>(TAGS) ?: emptyList()
        }
    }

    private fun initUIComponents() {
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        supportFragmentManager.commitNow {
            add(
                R.id.container,
                TagSettingsFragment.create(tags)
            )
        }
    }
}
