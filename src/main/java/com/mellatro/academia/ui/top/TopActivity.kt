/*
 * Runs the main screen, made of a bottom navigation bar that switches tab fragments inside
 * tabContainer, a toolbar header showing the signed-in user's icon, and a snackbar shown while
 * offline. onCreate checks connectivity, restores saved state, creates the presenter, reads the
 * user from the intent on first launch, builds the UI and subscribes to RxBus events. Every tab
 * except HOME gets two fragments, one tagged with its name and one tagged name plus "_offline"
 * holding an OfflineFragment. They are all added once and then shown or hidden, and activeTab
 * tracks the visible one. The presenter reports back through the TopContract.View callbacks. user,
 * isOnline, toolbarTransparent and menuOrdinal are Pikkel state, so they survive recreation.
 */
package com.mellatro.academia.ui.top

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.mellatro.academia.R
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.start
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.showError
import com.mellatro.academia.extension.hideNotification
import com.mellatro.academia.extension.setNotification
import com.mellatro.academia.extension.showOfflineSnack
import com.mellatro.academia.extension.hide
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NotificationStatus
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.notice.NoticeFragment
import com.mellatro.academia.ui.offline.OfflineFragment
import com.mellatro.academia.ui.settings.SettingsActivity
import com.mellatro.academia.ui.top.data.BottomMenuItem
import com.mellatro.academia.ui.welcome.WelcomeActivity
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ForceOnRefreshEvent
import com.mellatro.academia.util.observer.event.NetworkUpdateEvent
import com.mellatro.academia.util.observer.event.SelectBottomNavigationEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_top.*
import onactivityresult.ActivityResult
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * The Pikkel delegate supplies the state() properties below, which saveInstanceState writes to the
 * Bundle and restoreInstanceState reads back.
 */
class TopActivity : RxAppCompatActivity(), TopContract.View, Pikkel by PikkelDelegate() {

    // region properties
    // Kodein
    override val kodein by kodein()
    private val imageFacade by instance<ImageFacade>()
    private val manager by instance<AcademiaUserManager>()
    /**
     * Carries the network, tab-selection and forced-refresh events that initBus subscribes to; the
     * offline snackbar's action also sends ForceOnRefreshEvent on it.
     */
    internal val bus by instance<RxBus>()
    private val device by instance<DeviceInfo>()

    // properties
    private var user by state(User.empty())
    /**
     * Defaults to true until checkOnline runs at the start of onCreate; other classes can read it
     * but only this activity writes it.
     */
    var isOnline by state(true)
        private set
    private var toolbarTransparent by state(true)
    /**
     * Ordinal of the selected BottomMenuItem, saved so a recreated activity reopens the same tab
     * through initFooter.
     */
    private var menuOrdinal by state(BottomMenuItem.HOME.ordinal)

    // variables
    private var activeTab: Fragment? = null
    /**
     * Non-null only while the offline snackbar is on screen, which lets showOfflineSnackBar skip
     * creating a duplicate.
     */
    private var offlineSnack: Snackbar? = null

    // modules
    private lateinit var presenter: TopContract.Presenter
    /**
     * Created by getLifecycle on its first call, and bindLifecycle adds presenter observers to it.
     */
    private lateinit var registry: LifecycleRegistry
    // endregion

    companion object {
        private const val KEY_USER = "user"
        /**
         * Bottom offset for the snackbar, converted with toPixel using DeviceInfo before use.
         */
        private const val OFFLINE_SNACKBAR_MARGIN = 56

        /**
         * The clearHistories flags start the activity in a fresh task with the back stack cleared,
         * so Back does not return to the caller.
         */
        fun start(fragment: Fragment, user: User, clearHistories: Boolean = false) {
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    fragment.requireActivity()
            )
            Intent(fragment.requireContext(), TopActivity::class.java)
                    .putExtra(KEY_USER, user)
                    .apply {
                        if (clearHistories) {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                    }
                    .start(fragment, options)
        }

        /**
         * A null user is put into the extra as-is, and initArguments then falls back to
         * User.empty().
         */
        fun start(activity: Activity, user: User?, clearHistories: Boolean = false) {
            Intent(activity.applicationContext, TopActivity::class.java)
                    .putExtra(KEY_USER, user)
                    .apply {
                        if (clearHistories) {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                    }
                    .start(
                            activity,
                            ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
                    )
        }
    }

    // region lifecycle methods
    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump so its interceptors apply to inflated views; the
        // raw context is used if wrap returns null.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) ?: it })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // check network at first time.
        checkOnline()

        setContentView(R.layout.activity_top)
        // restoreInstanceState must run before initArguments and initUIComponents, so the restored
        // user and menuOrdinal are in place before the footer and header are built.
        restoreInstanceState(savedInstanceState)
        // The presenter has to exist before initUIComponents, because updateHeader may call
        // presenter.updateSelfInfo.
        initPresenter()
        initArguments(savedInstanceState)
        initUIComponents()
        initBus()
    }

    override fun onResume() {
        super.onResume()

        // Redirect to WelcomeActivity if no authorization.
        if (!manager.isAuthorized()) {
            // WelcomeActivity is started without finishing this activity, so the online refresh
            // below still runs.
            WelcomeActivity.start(this)
        }

        if (isOnline) {
            // The unread count and the refreshed user come back through updateNotification and
            // onUpdateSelf.
            presenter.updateNotificationStatus()
            presenter.updateAuthUser()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Routes the result to the presenter's result handlers through the onactivityresult
        // library.
        ActivityResult.onResult(requestCode, resultCode, data).into(presenter)
    }

    override fun getLifecycle(): LifecycleRegistry {
        // The registry is created on the first call rather than in a field initializer, and every
        // later call returns that same instance.
        if (!::registry.isInitialized) {
            registry = LifecycleRegistry(this)
        }
        return registry
    }
    // endregion

    // region override methods
    override fun onBackPressed() {
        // From any tab other than the first, Back returns to the first tab instead of leaving the
        // screen.
        if (navigation.currentItem == 0) {
            super.onBackPressed()
        } else {
            navigation.currentItem = 0
        }
    }
    // endregion

    // region TopContract.View methods
    override fun bindLifecycle(observer: LifecycleObserver) {
        registry.addObserver(observer)
    }

    override fun onFailed(error: HttpErrorResponse) {
        navigation.showError(error)
    }

    override fun updateNotification(status: NotificationStatus) {
        if (status.unreadCount == 0) {
            navigation.hideNotification(BottomMenuItem.NOTIFICATIONS)
        } else {
            navigation.setNotification(status.unreadCount, BottomMenuItem.NOTIFICATIONS)
        }
        // The count is kept in the view's tag so removeNotificationIfNeeded can read it later; for
        // example, unreadCount 3 sets a badge of 3 and a tag of 3, while 0 hides the badge.
        navigation.tag = status.unreadCount
    }

    override fun onUpdateSelf() {
        // An empty self result is ignored, which keeps the current user and header.
        if (!manager.self.isEmpty()) {
            user = manager.self
            updateHeader()
        }
    }

    /**
     * Update toolbar color.
     *
     * @param isTransparent whether the toolbar is drawn transparent.
     */
    override fun updateToolbarColor(isTransparent: Boolean, drawable: Drawable?) {
        // Safe cast, so if tabContainer is not in a CoordinatorLayout the behavior changes below
        // are skipped and only the toolbar background changes.
        val params = (tabContainer.layoutParams as? CoordinatorLayout.LayoutParams)
        // Transparency is applied only on Lollipop and later; older devices always get the solid
        // footer colour. Dropping the scrolling behavior lets the content sit under the toolbar,
        // while ScrollingViewBehavior places it below the app bar.
        if (isTransparent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarTransparent = true
            // With no drawable given, the default top-to-bottom gradient from
            // toolbarGradientDrawable is used.
            toolbar.updateBackground(drawable ?: toolbarGradientDrawable())
            params?.behavior = null
        } else {
            toolbarTransparent = false
            toolbar.updateBackgroundColor(R.color.acFooterBackground)
            params?.behavior = AppBarLayout.ScrollingViewBehavior()
        }
    }

    override fun isToolbarTransparent(): Boolean {
        return this.toolbarTransparent
    }
    // endregion

    // region initialization methods
    internal fun checkOnline() {
        isOnline = isOnline()
    }

    private fun initPresenter() {
        presenter = TopPresenter(this)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // Only on first create, because after recreation the user comes from restored state and
        // must not be overwritten.
        if (savedInstanceState == null) {
            intent?.let {
                // A missing extra leaves an empty user, which makes updateHeader request self info
                // when online.
                user = it.getParcelableExtra<User>(KEY_USER) ?: User.empty()
            }
        }
    }

    private fun initUIComponents() {
        initStatusBar()

        updateHeader()
        // menuOrdinal is HOME on first create, or the tab that was restored.
        initFooter(BottomMenuItem.of(menuOrdinal))

        if (!isOnline) {
            showOfflineSnackBar()
        }
    }

    private fun initBus() {
        // Each subscription is bound to this activity's lifecycle and delivered on the main
        // thread, since the handlers touch views.
        bus.toFilteredObservable(NetworkUpdateEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = {
                    val event = it as NetworkUpdateEvent
                    isOnline = event.isOnline
                    updateHeader()
                    updateSnackbar()
                })

        bus.toFilteredObservable(SelectBottomNavigationEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = {
                    val event = it as SelectBottomNavigationEvent
                    navigation.currentItem = event.item.ordinal
                    selectFooterMenu(event.item)
                })
        bus.toFilteredObservable(ForceOnRefreshEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = {
                    isOnline = isOnline()
                    if (isOnline) {
                        // HOME is skipped because it has a single fragment for both states. On
                        // other tabs, reselecting swaps the offline fragment for the online one.
                        if (navigation.currentItem != BottomMenuItem.HOME.ordinal) {
                            // Force onRefresh when network is reachable.
                            selectFooterMenu(BottomMenuItem.of(navigation.currentItem))
                        }
                    }
                })
    }
    // endregion

    // region update ui methods
    private fun updateHeader() {
        // Remove the app bar's outline shadow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBar.outlineProvider = null
        }

        if (isOnline) {
            if (user.isEmpty()) {
                // The presenter's answer arrives in onUpdateSelf, which calls updateHeader again
                // with the user filled in.
                presenter.updateSelfInfo()
            } else {
                // Tapping the user icon opens SettingsActivity for this user.
                toolbar.showUserIcon(imageFacade, user) {
                    SettingsActivity.start(this, user)
                }
            }
        } else {
            // toolbar color init.
            updateToolbarColor(false)
            // Offline, the toolbar is forced solid and the user icon is removed.
            toolbar.hideUserIcon()
        }
    }

    private fun updateSnackbar() {
        if (isOnline) hideOfflineSnackBar() else showOfflineSnackBar()
    }

    internal fun showOfflineSnackBar() {
        // Guard so repeated network events do not stack snackbars.
        if (offlineSnack != null) {
            return
        }
        // The action re-checks connectivity. If online, ForceOnRefreshEvent makes initBus reselect
        // the current tab; otherwise the snackbar is shown again.
        offlineSnack = navigation.showOfflineSnack(OFFLINE_SNACKBAR_MARGIN.toPixel(device)) {
            checkOnline()
            hideOfflineSnackBar()
            if (isOnline) {
                bus.send(ForceOnRefreshEvent())
            } else {
                // Show Snackbar again in Handler.
                Handler().post {
                    showOfflineSnackBar()
                }
            }
        }
    }

    internal fun hideOfflineSnackBar() {
        offlineSnack?.dismiss()
        // Clearing the reference allows showOfflineSnackBar to create a new snackbar next time.
        offlineSnack = null
    }

    private fun initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lays content out behind the status bar, so the transparent toolbar is drawn under
            // it.
            findViewById<View>(android.R.id.content).systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    private fun updateHeader(current: BottomMenuItem) {
        // For example, offline on a tab whose isTransparentToolbar is true still gets the solid
        // toolbar.
        if (isOnline && current.isTransparentToolbar) {
            updateToolbarColor(true) // transparent
        } else {
            updateToolbarColor(false)
        }
    }
    // endregion

    // region footer
    private fun initFooter(current: BottomMenuItem) {
        // Add items
        BottomMenuItem.from().forEach { navigation.addItem(it) }

        // Change colors for AHBottomNavigation
        navigation.apply {
            titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW
            defaultBackgroundColor = ContextCompat.getColor(context, R.color.acFooterBackground)
            accentColor = ContextCompat.getColor(context, R.color.acTextColorMain)
            inactiveColor = ContextCompat.getColor(context, R.color.acTextTertiary)
            isColored = true
        }

        // Listener
        navigation.setOnTabSelectedListener { position, wasSelected ->
            if (wasSelected) {
                moveToTop(BottomMenuItem.of(position))
            } else {
                selectFooterMenu(BottomMenuItem.of(position))
            }
            true
        }

        // Create Fragments
        supportFragmentManager.beginTransaction().apply {
            // Existing fragments are looked up by tag first, so after recreation the restored
            // fragments are reused rather than added twice.
            BottomMenuItem.values().forEach() {
                if (it == BottomMenuItem.HOME) {
                    // HOME : always online tab
                    val tab = supportFragmentManager.findFragmentByTag(it.name)
                        ?: it.createFragment(user).also { tab -> add(R.id.tabContainer, tab, it.name) }

                    if (current == it) {
                        activeTab = tab
                    } else {
                        hide(tab)
                    }
                } else {
                    // for online, offline.
                    val onlineTab = supportFragmentManager.findFragmentByTag(it.name)
                        ?: it.createFragment(user).also { tab -> add(R.id.tabContainer, tab, it.name) }

                    val offlineTab = supportFragmentManager.findFragmentByTag(it.name + "_offline")
                        ?: OfflineFragment.create().also { tab -> add(R.id.tabContainer, tab, it.name + "_offline") }

                    if (current == it) {
                        // For example, NOTIFICATIONS opened offline makes the "_offline" fragment
                        // active and hides the online one.
                        activeTab = if (isOnline) onlineTab else offlineTab
                        hide(if (isOnline) offlineTab else onlineTab)
                    } else {
                        hide(onlineTab)
                        hide(offlineTab)
                    }
                }
            }
        }.commitNow()
        // Recorded after commitNow, so the saved tab matches the fragments that are now showing.
        menuOrdinal = current.ordinal
        updateHeader(current)
    }

    private fun moveToTop(item: BottomMenuItem) {
        // The lookup uses item.name only, so this reaches the online fragment even while the
        // offline one is showing.
        val fragment = supportFragmentManager.findFragmentByTag(item.name)
        fragment?.let {
            (fragment as? Scrollable)?.moveToTop()

            // Remove Notification
            removeNotificationIfNeeded(it, item)
        }
    }

    private fun selectFooterMenu(item: BottomMenuItem) {
        val next: Fragment
        if (isOnline) {
            // Online uses the tag item.name; offline uses the "_offline" tag for every tab except
            // HOME.
            next = supportFragmentManager.findFragmentByTag(item.name) ?: item.createFragment(user)
        } else {
            next = if (item == BottomMenuItem.HOME) {
                supportFragmentManager.findFragmentByTag(item.name) ?: item.createFragment(user)
            } else {
                supportFragmentManager.findFragmentByTag(item.name + "_offline")
                        ?: OfflineFragment.create()
            }
        }

        supportFragmentManager.beginTransaction().apply {
            hide(activeTab)
            show(next)
        }.also {
            activeTab = next
            // commitNow applies the hide and show synchronously, before menuOrdinal and the header
            // are updated.
            it.commitNow()
            menuOrdinal = item.ordinal
            updateHeader(item)

            // Remove Notification
            removeNotificationIfNeeded(next, item)
        }
    }

    private fun removeNotificationIfNeeded(tab: Fragment, item: BottomMenuItem) {
        if (item == BottomMenuItem.NOTIFICATIONS) {
            navigation.hideNotification(item)
            // A missing or non-Int tag counts as 0, and only a positive count asks a
            // NoticeFragment to refresh.
            val unreadCount = navigation.tag as? Int ?: 0
            if (unreadCount > 0) {
                (tab as? NoticeFragment)?.onRefreshIfNeeded()
            }
        }
    }
    // endregion

    private fun toolbarGradientDrawable(): Drawable {
        // Fades from the base toolbar colour at the top to 0, which as an ARGB colour int is fully
        // transparent.
        return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                        ContextCompat.getColor(
                                applicationContext, R.color.acTransparentToolbarBase
                        ),
                        0
                )
        )
    }
}
