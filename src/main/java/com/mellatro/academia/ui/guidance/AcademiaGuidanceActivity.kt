/*
 * Hosts the guidance screen, which receives an UpgradeParam through its launch intent and keeps it
 * across recreation with Pikkel state. On creation, state is restored before the argument is read,
 * and then the guidance fragment is attached or reused. Web pages requested through the bus open
 * as extra fragments in the same container. A shared-element callback maps incoming transition
 * names to the fragment's views and the system bars. The companion start functions build the
 * intent and scene-transition options from a Fragment or an Activity.
 */
package com.mellatro.academia.ui.guidance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.createSharedElements
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.start
import com.mellatro.academia.extension.transitionNameCompat
import com.mellatro.academia.ui.web.SimpleWebViewFragment
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.WebViewEvent
import com.mellatro.academia.util.tracking.log.param.UpgradeParam
import com.mellatro.academia.util.tracking.log.param.UpgradeParam.FromType
import com.mellatro.academia.util.tracking.log.param.UpgradeParam.TriggerType
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.rxkotlin.subscribeBy
import kotlin.collections.emptyList
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class AcademiaGuidanceActivity : RxAppCompatActivity(), KodeinAware, Pikkel by PikkelDelegate() {
    override val kodein by kodein()

    private val bus: RxBus by instance()

    // region Pikkel

    private var paramType: UpgradeParam by state(UpgradeParam(FromType.OTHER, TriggerType.OTHER))

    // endregion Pikkel

    override fun attachBaseContext(newBase: Context?) {
        // Passes a null base through unchanged, because ViewPump only wraps a real context.
        super.attachBaseContext(newBase?.let {
            ViewPumpContextWrapper.wrap(it)
        } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initArgument so that, on recreation, paramType already holds the saved
        // value.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.activity_academia_guidance)

        // argument
        initArgument(savedInstanceState)

        // init
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * The guidance fragment is itself on the back stack, so one entry means only it remains;
     * popping it would leave an empty container, so the activity finishes instead.
     */
    override fun onBackPressed() {
        when {
            supportFragmentManager.backStackEntryCount > 1 -> {
                supportFragmentManager.popBackStack()
            }
            else -> {
                finish()
            }
        }
    }

    /**
     * Reads the intent only on a fresh start; after recreation the restored Pikkel state is kept.
     * The cast requires KEY_TYPE to hold an UpgradeParam.
     */
    private fun initArgument(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            paramType = intent?.getSerializableExtra(KEY_TYPE) as UpgradeParam
        }
    }
    
    /**
     * After recreation the fragment manager has already restored the fragment under TAG_GUIDANCE,
     * so a new one is created and added only when that lookup fails.
     */
    private fun initUIComponents() {
        // setting fragment.
        val fragment = supportFragmentManager.findFragmentByTag(TAG_GUIDANCE) as? AcademiaGuidanceFragment
            ?: AcademiaGuidanceFragment.create(paramType).also {
                supportFragmentManager.beginTransaction().apply {
                    add(R.id.container, it, TAG_GUIDANCE)
                    addToBackStack(null)
                }.commit()
            }

        // The subscription is bound to the activity lifecycle and handled on the main thread,
        // because it commits a fragment transaction.
        bus.toFilteredObservable(WebViewEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy { showWebView((it as WebViewEvent).uri) }

        // Replaces the default mapping so that each incoming name resolves through the fragment's
        // own lookup; names it cannot find are left out of the transition.
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
                sharedElements.clear()
                names.forEach { name ->
                    fragment.findSharedView(name)?.let {
                        sharedElements[name] = it
                    }
                }
                // The status and navigation bar backgrounds exist from Lollipop on, and are added
                // under their own transition names so that they share the transition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val statusBar = findViewById<View>(android.R.id.statusBarBackground)
                    statusBar?.let { sharedElements[it.transitionNameCompat] = it }

                    val naviBar = findViewById<View>(android.R.id.navigationBarBackground)
                    naviBar?.let { sharedElements[it.transitionNameCompat] = it }
                }
            }
        })
    }

    /**
     * Adds the page on top of the guidance fragment without replacing it, and the back stack entry
     * lets back return to guidance.
     */
    private fun showWebView(uri: Uri) {
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, SimpleWebViewFragment.create(uri))
            addToBackStack(null)
        }.commit()
    }

    companion object {

        private const val KEY_TYPE = "type"
        private const val TAG_GUIDANCE = "guidance"

        /**
         * Starts the screen from a fragment, turning the given views into shared-element pairs;
         * the defaults record OTHER as both origin and trigger.
         */
        fun start(
            fragment: Fragment,
            type: UpgradeParam = UpgradeParam(FromType.OTHER, TriggerType.OTHER),
            sharedViews: List<View> = emptyList()
        ) {

            // shared element.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                fragment.requireActivity(),
                *fragment.createSharedElements(sharedViews)
            )

            // intent.
            val intent = Intent(fragment.requireContext(), AcademiaGuidanceActivity::class.java)
                .putExtra(KEY_TYPE, type)

            intent.start(fragment, options)
        }

        /**
         * This variant takes an Activity and builds the intent from its application context.
         */
        fun start(
            activity: Activity,
            type: UpgradeParam = UpgradeParam(FromType.OTHER, TriggerType.OTHER),
            sharedViews: List<View> = emptyList()
        ) {

            // shared element.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *activity.createSharedElements(sharedViews))

            // intent.
            val intent = Intent(activity.applicationContext, AcademiaGuidanceActivity::class.java)
                .putExtra(KEY_TYPE, type)

            intent.start(activity, options)
        }
    }
}
