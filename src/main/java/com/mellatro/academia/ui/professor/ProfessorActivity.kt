/*
 * Hosts the professor screen. The activity receives a User through its launch intent, keeps it in
 * instance state through Pikkel, and places a ProfessorFragment built from that user into the
 * container once. The companion start functions build the intent and the scene-transition options
 * from either an activity or a fragment, with an optional shared element.
 */
package com.mellatro.academia.ui.professor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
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
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class ProfessorActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    /**
     * Starts as User.empty(). The Pikkel state delegate saves it to and restores it from the
     * instance-state Bundle.
     */
    private var user: User by state(User.empty())

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context lets ViewPump intercept view inflation. A null context is
        // passed through unwrapped.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_professor)
        // State must be restored before initArgument runs. A recreated activity then keeps its
        // saved user, because the intent is read only on a fresh start.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * 引数の取得
     */
    private fun initArgument(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // If the intent or the extra is missing, the user falls back to User.empty().
            user = intent?.getParcelableExtra(KEY_USER) ?: User.empty()
        }
    }

    /**
     * Fragmentの配置
     */
    private fun initUIComponents() {
        initStatusBar()
        supportFragmentManager
            .beginTransaction()
            .apply {
                // After recreation the fragment manager already holds the restored fragment, so
                // adding another would stack a duplicate. In that case the transaction commits
                // empty.
                if (supportFragmentManager.findFragmentById(R.id.container) == null) {
                    add(R.id.container, ProfessorFragment.create(user))
                }
            }
            .commitNow()
    }

    private fun initStatusBar() {
        // Below API 21 nothing changes. Otherwise content is laid out behind the status bar, with
        // stable insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = findViewById<View>(android.R.id.content)
            val visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = visibility
        }
    }

    companion object {

        /**
         * The same key is used both to write the extra in start and to read it in initArgument.
         */
        private const val KEY_USER                  = "user"

        fun start(activity: Activity, user: User, sharedView: View? = null) {
            // Even with no shared view, a scene-transition animation is still requested, just
            // without shared elements.
            val options = when (sharedView) {
                null -> {
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
                }
                else -> {
                    val sharedElements = activity.createSharedElements(
                        listOf(sharedView)
                    )
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *sharedElements)
                }
            }
            val intent = Intent(activity.applicationContext, ProfessorActivity::class.java)
                .putExtra(KEY_USER, user)
            intent.start(activity, options)
        }

        /**
         * requireActivity and requireContext throw if the fragment is not attached, so call this
         * only while it is attached.
         */
        fun start(fragment: Fragment, user: User, sharedView: View? = null) {
            val activity = fragment.requireActivity()
            val options = when (sharedView) {
                null -> {
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
                }
                else -> {
                    val sharedElements = fragment.createSharedElements(
                        listOf(sharedView)
                    )
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *sharedElements)
                }
            }
            val intent = Intent(fragment.requireContext(), ProfessorActivity::class.java)
                .putExtra(KEY_USER, user)
            intent.start(fragment, options)
        }
    }
}
