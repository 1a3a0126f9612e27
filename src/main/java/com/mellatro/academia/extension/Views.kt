/*
 * Extension functions for the UI layer: visibility toggles, keyboard and system-bar control, image
 * loading through ImageFacade, Snackbar errors and messages, clickable text spans, shared-element
 * lists, single-choice dialogs, layout listeners, fragment transactions and bitmap to byte
 * conversion. Most are thin wrappers that act only on their receiver and keep no state between
 * calls. The Snackbar helpers chain through the local setBackgroundColor and setAction extensions,
 * and each of those returns the same Snackbar. Both single-choice dialogs are shown through the
 * private Dialog.show(activity), which copies the activity's system UI flags onto the dialog
 * window. The span builders return a SpannableString, and setClickableSpan installs it together
 * with a movement method so its spans receive taps.
 */
package com.mellatro.academia.extension

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.StyleSpan
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.google.android.material.snackbar.Snackbar
import com.mellatro.academia.R
import com.mellatro.academia.model.ErrorResponse
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.widget.AcademiaClickableSpan
import com.mellatro.academia.ui.top.data.BottomMenuItem
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.user.AcademiaUserManager
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface
import com.r0adkll.slidr.model.SlidrPosition
import com.squareup.picasso.MemoryPolicy

import io.reactivex.Completable

import java.io.ByteArrayOutputStream
import java.util.regex.Pattern

import jp.wasabeef.picasso.transformations.BlurTransformation
import jp.wasabeef.picasso.transformations.CropCircleTransformation

import timber.log.Timber

/**
 * Views without a transition name yield an empty string rather than null, so callers never have to
 * handle null.
 */
val View.transitionNameCompat: String
    get() = ViewCompat.getTransitionName(this) ?: ""

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * With isGone true (the default) a hidden view is GONE and frees its layout space. With false it
 * becomes INVISIBLE and keeps that space.
 */
fun View.visible(isVisible: Boolean, isGone: Boolean = true) {
    if (isVisible) {
        show()
    } else {
        if (isGone) gone() else hide()
    }
}

fun TextView.clear() {
    text = ""
}

val SwipeRefreshLayout.isProgressShown: Boolean
    get() = isRefreshing

fun SwipeRefreshLayout.showProgress() {
    isRefreshing = true
}

fun SwipeRefreshLayout.hideProgress() {
    isRefreshing = false
}

/**
 * The headers map is written into, so a caller's own map comes back holding the added entries.
 * Accept-Encoding is always overwritten, and the credential header is added only when both checks
 * pass.
 */
fun WebView.loadUrlWithCustomHeader(uri: Uri, manager: AcademiaUserManager, headers: MutableMap<String, String> = mutableMapOf()) {
    headers["Accept-Encoding"] = "gzip, deflate, sdch"
    if (uri.isTheAcademia && manager.isAuthorized()) {
        headers["X-MellaTro-Credential"] = manager.npSession
    }
    loadUrl(uri.toString(), headers)
}

fun Context.getColorCompat(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

/**
 * The drawable is wrapped so that DrawableCompat tinting calls work on it. A null from
 * ContextCompat passes through as null.
 */
fun Context.getDrawableCompat(@DrawableRes drawableRes: Int): Drawable? = ContextCompat.getDrawable(this, drawableRes)?.let {
    DrawableCompat.wrap(it)
}

/**
 * Debounces taps by disabling the view, then re-enabling it 500 ms later through the view's own
 * message queue. Taps in that window are ignored.
 */
fun View.notPressTwice() {
    isEnabled = false
    postDelayed({ isEnabled = true }, 500)
}

/**
 * Does nothing when no view has focus, because the window token comes from the focused view.
 */
fun Activity.hideKeyboard() {
    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    currentFocus?.let {
        inputManager.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}

/**
 * Turning focusable off makes the focused view drop its focus. Setting focusable in touch mode
 * then turns focusability back on, so the view can take focus again later.
 */
fun Activity.unFocus() {
    currentFocus?.let {
        it.isFocusable = false
        it.isFocusableInTouchMode = true
        it.isFocusable = true
    }
}

val Activity.isOrientationLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * An IllegalStateException from the setter is swallowed. The request is then dropped and the
 * orientation stays as it was.
 */
fun Activity.setRequestOrientation(orientation: Int) {
    try {
        requestedOrientation = orientation
    } catch (e: IllegalStateException) {

    }
}

/**
 * Showing clears the hide-navigation, fullscreen and sticky-immersive bits while keeping all other
 * flags. Hiding sets those same three bits.
 */
fun Activity.showStatusBar(show: Boolean) {
    window.decorView.apply {
        var flags = systemUiVisibility
        systemUiVisibility = if (show) {
            flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
                .and(View.SYSTEM_UI_FLAG_FULLSCREEN.inv())
                .and(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.inv())
        } else {
            flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}

/**
 * getRealSize reports the full display, including areas covered by system bars.
 */
fun Activity.getRealDisplaySize(): Point = Point(0, 0).apply {
    windowManager.defaultDisplay.getRealSize(this)
}

fun ViewGroup.beginDelayedTransition() {
    TransitionManager.beginDelayedTransition(this)
}

/**
 * The view is disabled before the listener runs, so a second tap within 500 ms cannot call the
 * listener again.
 */
fun View.setOnNotTwiceClickListener(listener: (View) -> Unit) {
    setOnClickListener {
        it?.notPressTwice()
        listener.invoke(it)
    }
}

/**
 * On Lollipop and later the context theme is passed in, so theme attributes inside the drawable
 * resolve.
 */
fun ImageView.setImageDrawable(@DrawableRes drawableRes: Int) {
    val drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        context.resources.getDrawable(drawableRes, context.theme)
    } else {
        @Suppress("DEPRECATION")
        context.resources.getDrawable(drawableRes)
    }
    setImageDrawable(drawable)
}

/**
 * Starts the background animation only when the background is an AnimationDrawable. For any other
 * background it does nothing.
 */
fun ImageView.start() = (background as? AnimationDrawable)?.start()

@SuppressLint("CheckResult")
fun ImageSwitcher.load(facade: ImageFacade,
                       url: String?,
                       attrs: ImageFacade.AttributeData? = null) {
    facade.load(this, url, attrs)
}

@SuppressLint("CheckResult")
fun ImageView.loadTicketQRRx(facade: ImageFacade,
                             eventId: Long,
                             width: Int,
                             height: Int): Completable {
    // The base address comes from a system property with a built-in fallback. NO_CACHE makes the
    // facade skip the memory cache, so each call fetches the code again.
    return loadRx(facade, "${System.getProperty("academia.ac.url", "https://api.example")}/v1/events/$eventId/qrcode?width=$width&height=$height",
            ImageFacade.AttributeData(memoryPolicy = MemoryPolicy.NO_CACHE))
}

@SuppressLint("CheckResult")
fun ImageView.loadUserIcon(facade: ImageFacade,
                           userId: Long,
                           width: Int,
                           height: Int) {
    load(facade, "https://contents.example/users/$userId/cover?width=$width&height=$height&circle=true")
}

@SuppressLint("CheckResult")
fun ImageView.load(facade: ImageFacade,
                   url: String?,
                   attrs: ImageFacade.AttributeData? = null) {
    facade.load(this, url, attrs)
}

@SuppressLint("CheckResult")
fun ImageView.loadCenterInside(facade: ImageFacade,
                               url: String?,
                               attrs: ImageFacade.AttributeData? = null) {
    facade.loadCenterInside(this, url, attrs)
}

@SuppressLint("CheckResult")
fun ImageView.loadRx(facade: ImageFacade,
                     url: String?,
                     attrs: ImageFacade.AttributeData? = null): Completable {
    return facade.loadRx(this, url, attrs)
}

@SuppressLint("CheckResult")
fun ImageView.loadWithNoCache(facade: ImageFacade,
                              url: String?) {
    facade.load(this, url, ImageFacade.AttributeData(memoryPolicy = MemoryPolicy.NO_CACHE))
}

/**
 * The blur replaces any transformation in attrs, while the other attributes are kept. With no
 * attrs, an attribute set holding only the blur is built.
 */
@SuppressLint("CheckResult")
fun ImageView.loadBlur(facade: ImageFacade,
                       url: String,
                       radius: Int = 60,
                       attrs: ImageFacade.AttributeData? = null) {
    val blurTransformation = BlurTransformation(context, radius)
    facade.load(this,
            url,
            attrs?.copy(transformation = blurTransformation) ?: ImageFacade.AttributeData(transformation = blurTransformation)
    )
}

@SuppressLint("CheckResult")
fun ImageView.loadCircle(facade: ImageFacade,
                         url: String?,
                         attrs: ImageFacade.AttributeData? = null) {
    // As with loadBlur, the circle crop takes the place of any transformation the caller supplied.
    val cropCircleTransformation = CropCircleTransformation()
    facade.load(this,
            url,
            attrs?.copy(transformation = cropCircleTransformation) ?: ImageFacade.AttributeData(transformation = cropCircleTransformation)
    )
}

@Suppress("DEPRECATION")
fun ImageView.setImageDrawableCompat(@DrawableRes drawableRes: Int) {
    setImageDrawable(context.getDrawableCompat(drawableRes))
}

/**
 * Cancelled requests show nothing and log nothing. Any attached throwable is logged before the
 * long Snackbar appears.
 */
fun View.showError(error: HttpErrorResponse) {
    if (error.isCancelled) return

    error.throwable?.let { Timber.e(it) }
    Snackbar.make(this, error.errorMessage, Snackbar.LENGTH_LONG)
            .setBackgroundColor(R.color.acAlert)
            .setActionTextColor(context.getColorCompat(R.color.acTextColorMain))
            .show()
}

/**
 * Uses an indefinite Snackbar with a retry action. Through the local setAction extension, a tap
 * dismisses the bar and then runs the callback.
 */
fun View.showError(error: HttpErrorResponse, callback: () -> Unit) {
    if (error.isCancelled) return

    error.throwable?.let { Timber.e(it) }
    Snackbar.make(this, error.errorMessage, Snackbar.LENGTH_INDEFINITE)
            .setBackgroundColor(R.color.acAlert)
            .setActionTextColor(context.getColorCompat(R.color.acTextColorMain))
            .setAction(R.string.retry, callback)
            .show()
}

fun View.showError(error: ErrorResponse) {
    Snackbar.make(this, error.errorMessage, Snackbar.LENGTH_LONG)
            .setBackgroundColor(R.color.acAlert)
            .setActionTextColor(context.getColorCompat(R.color.acTextColorMain))
            .show()
}

/**
 * Empty messages are skipped entirely, and nothing is logged for them.
 */
fun View.showError(message: String) {
    if (message.isEmpty()) return

    Timber.e(message)
    Snackbar.make(this, message, Snackbar.LENGTH_LONG)
            .show()
}

fun View.showMessage(message: String) {
    if (message.isEmpty()) return

    Snackbar.make(this, message, Snackbar.LENGTH_LONG)
            .show()
}

/**
 * Shows nothing unless both the message and the action label are non-empty. The indefinite bar
 * stays up until the action is tapped or it is dismissed.
 */
fun View.showErrorAction(message: String, actionString: String, listener: () -> Unit) {
    if (message.isNotEmpty() && actionString.isNotEmpty()) {
        Snackbar.make(this, message, Snackbar.LENGTH_INDEFINITE)
                .setBackgroundColor(R.color.acAlert)
                .setAction(actionString) { listener() }
                .show()
    }
}

/**
 * The retry action is built with dismiss false, so the bar stays visible after a tap. It is
 * returned so the caller can dismiss it when the device is back online.
 */
fun View.showOfflineSnack(margin: Int = 0, callback: () -> Unit): Snackbar =
        Snackbar.make(this, context.getString(R.string.offline_snack_message), Snackbar.LENGTH_INDEFINITE)
                .setBackgroundColor(R.color.acBadgeStatusBg7)
                .setActionTextColor(context.getColorCompat(R.color.acTextColorMain))
                .setAction(R.string.retry, callback, false)
                .apply {
                    // The margin adds to the existing bottom margin, so 16 plus 56 gives 72.
                    val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(
                            layoutParams.leftMargin,
                            layoutParams.topMargin,
                            layoutParams.rightMargin,
                            layoutParams.bottomMargin + margin
                    )
                    // Setting layoutParams again makes the Snackbar view lay itself out with the
                    // new bottom margin.
                    view.layoutParams = layoutParams
                }
                .run {
                    // run returns the Snackbar itself after showing it, rather than the Unit that
                    // show() returns.
                    show()
                    this
                }

/**
 * Resolves the color resource against the Snackbar's context and returns the same Snackbar, so
 * calls can be chained.
 */
fun Snackbar.setBackgroundColor(@ColorRes color: Int): Snackbar {
    view.setBackgroundColor(ContextCompat.getColor(context, color))
    return this
}

/**
 * With dismiss true the bar closes before the callback runs. With false it stays, as in
 * showOfflineSnack.
 */
fun Snackbar.setAction(@StringRes resId: Int, callback: () -> Unit, dismiss: Boolean = true): Snackbar {
    setAction(resId, View.OnClickListener {
        if (dismiss) dismiss()
        callback()
    })
    return this
}

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/**
 * Each snippet is compiled as a regular expression, and only its first match in the message gets a
 * span. The span is given the pattern text rather than the matched text, and a snippet with no
 * match is dropped.
 */
fun View.createClickableSpan(message: String, snippets: Array<String>, @ColorRes colorId: Int, callback: (View) -> Unit): SpannableString {
    val spannableString = SpannableString(message)
    snippets.map { pattern ->
        val target = Pattern.compile(pattern).matcher(message)
        return@map if (target.find()) Triple(pattern, target.start(), target.end()) else null
    }
            .filterNotNull()
            .forEach { (word, start, end) ->
                spannableString.setSpan(AcademiaClickableSpan(context, word, colorId, callback), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Bold is applied over the same range as the clickable span, so linked words stand
                // out.
                spannableString.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

    return spannableString
}

fun View.createUriClickableSpan(message: String, @ColorRes colorId: Int, callback: (View) -> Unit): SpannableString {
    val spannableString = SpannableString(message)
    val pattern = "(https?|np-academia)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"
    val target = Pattern.compile(pattern).matcher(message)
    // Unlike createClickableSpan, every match gets a clickable span, and no bold style is added.
    while (target.find()) {
        val word = target.group()
        val start = target.start()
        val end = target.end()
        spannableString.setSpan(AcademiaClickableSpan(context, word, colorId, callback), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    return spannableString
}

fun TextView.setClickableSpan(spannableString: SpannableString, movementMethod: MovementMethod? = null) {
    text = spannableString
    // Without a movement method the clickable spans would not react to taps. LinkMovementMethod is
    // used when the caller passes none.
    this.movementMethod = movementMethod ?: LinkMovementMethod.getInstance()
}

/**
 * On Lollipop and later the status and navigation bar backgrounds are added, when present, so they
 * join the shared-element transition. Views without a transition name are paired with an empty
 * string.
 */
fun Fragment.createSharedElements(sharedViews: List<View> = emptyList()): Array<androidx.core.util.Pair<View, String>> =
        sharedViews.toMutableList()
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        requireActivity().findViewById<View?>(android.R.id.statusBarBackground)?.let { add(it) }
                        requireActivity().findViewById<View?>(android.R.id.navigationBarBackground)?.let { add(it) }
                    }
                }
                .map { androidx.core.util.Pair(it, ViewCompat.getTransitionName(it) ?: "") }
                .toTypedArray()

fun Activity.createSharedElements(sharedViews: List<View> = emptyList()): Array<androidx.core.util.Pair<View, String>> =
        sharedViews.toMutableList()
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        findViewById<View?>(android.R.id.statusBarBackground)?.let { add(it) }
                        findViewById<View?>(android.R.id.navigationBarBackground)?.let { add(it) }
                    }
                }
                .map { androidx.core.util.Pair(it, ViewCompat.getTransitionName(it) ?: "") }
                .toTypedArray()

/**
 * checkedItems starts with the preselected position, and each tap clears it before adding the new
 * one. It therefore always holds exactly one position when OK is pressed. Closing the dialog any
 * other way never calls the callback.
 */
fun Activity.showSingleSelectCheckDialog(@ArrayRes itemsId: Int,
                                         selectedItemPos: Int,
                                         @StringRes titleId: Int? = null, callback: ((pos: Int) -> Unit)? = null) {
    val items = resources.getStringArray(itemsId)
    val checkedItems = mutableListOf(selectedItemPos)
    val dialogBuilder = AlertDialog.Builder(this, R.style.AppTheme_Dialog).apply {
        titleId?.let { setTitle(it) }
        setSingleChoiceItems(items, selectedItemPos) { _, which ->
            checkedItems.clear()
            checkedItems.add(which)
        }
        setPositiveButton(context.getString(android.R.string.ok)) { _, _ ->
            if (checkedItems.isNotEmpty()) {
                callback?.invoke(checkedItems[0])
            }
        }
    }
    dialogBuilder.create().show(this)
}

/**
 * Works like showSingleSelectCheckDialog but takes the item labels directly instead of a
 * string-array resource.
 */
fun Activity.showSingleSelectCheckDialogByStringArray(items: Array<String>,
                                                      selectedItemPos: Int,
                                                      @StringRes titleId: Int? = null, callback: ((pos: Int) -> Unit)? = null) {
    val checkedItems = mutableListOf(selectedItemPos)
    val dialogBuilder = AlertDialog.Builder(this, R.style.AppTheme_Dialog).apply {
        titleId?.let { setTitle(it) }
        setSingleChoiceItems(items, selectedItemPos) { _, which ->
            checkedItems.clear()
            checkedItems.add(which)
        }
        setPositiveButton(context.getString(android.R.string.ok)) { _, _ ->
            if (checkedItems.isNotEmpty()) {
                callback?.invoke(checkedItems[0])
            }
        }
    }
    dialogBuilder.create().show(this)
}

/**
 * 画面の端から各指定方向にスライドする
 */
fun Activity.slidrAttach(position: SlidrPosition = SlidrPosition.TOP): SlidrInterface {
    // The scrim fades from 0.8 alpha black to transparent as the slide goes on. With edge set to
    // true, the gesture is limited to the edge area given by edgeSize.
    val slidrConfig = SlidrConfig.Builder()
            .position(position)
            .sensitivity(1.0f)
            .scrimColor(Color.BLACK)
            .scrimStartAlpha(0.8f)
            .scrimEndAlpha(0f)
            .velocityThreshold(2400f)
            .distanceThreshold(0.25f)
            .edge(true)
            .edgeSize(0.7f)
            .build()

    return Slidr.attach(this, slidrConfig)
}

/**
 * The listener is never removed, so the callback runs on every layout pass of the tree. A null
 * receiver registers nothing.
 */
fun View?.addOnGlobalLayoutListener(callback: (View) -> Unit) {
    val view = this ?: return
    view.viewTreeObserver?.addOnGlobalLayoutListener {
        callback(view)
    }
}

fun View?.setOnceOnGlobalLayoutListener(callback: (View) -> Unit) {
    val view = this ?: return
    view.viewTreeObserver?.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself before calling back, so the callback runs once even if
            // it causes another layout.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            callback(view)
        }
    })
}

fun AHBottomNavigation.setNotification(count: Int, menu: BottomMenuItem) {
    // The menu's ordinal is used as the tab index, so BottomMenuItem must be declared in tab
    // order. Counts above 99 are shown as "+99", and 99 still shows as "99".
    setNotification(if (count > 99) "+99" else count.toString(), menu.ordinal)
}

fun AHBottomNavigation.hideNotification(menu: BottomMenuItem) {
    setNotification("", menu.ordinal)
}

fun SwipeRefreshLayout.initAcademiaTheme() {
    setColorSchemeResources(R.color.acTextColorSub)
    setProgressBackgroundColorSchemeResource(R.color.acRefreshLayoutBackground)
}

fun SwipeRefreshLayout.setToolbarOffset(device: DeviceInfo) {
    // scale is false. The spinner moves from 40 to 80 units, each converted to pixels by toPixel
    // for the given device.
    setProgressViewOffset(false, 40.toPixel(device), 80.toPixel(device))
}

/**
 * A null fragment is skipped instead of reaching FragmentTransaction.hide, which needs a non-null
 * fragment.
 */
fun FragmentTransaction.hide(fragment: Fragment?) {
    fragment?.also { hide(it) }
}

fun RecyclerView.moveToTop() = smoothScrollToPosition(0)

/**
 * PNG is lossless, so the quality value of 100 has no effect. use closes the stream after its
 * bytes are copied out.
 */
fun Bitmap.toByteArray(): ByteArray {
    return ByteArrayOutputStream().use {
        compress(Bitmap.CompressFormat.PNG, 100, it)
        it.flush()
        it.toByteArray()
    }
}

/**
 * Returns null for an empty array. BitmapFactory also returns null when the bytes cannot be
 * decoded.
 */
fun ByteArray.toBitmap(): Bitmap? =
        if (isEmpty()) null else BitmapFactory.decodeByteArray(this, 0, this.size)

/**
 * Recycles the TypedArray exactly once. When block throws, recycling is tried, any error from
 * recycle is dropped and the original exception is rethrown. The closed flag stops finally from
 * recycling a second time.
 */
inline fun <T : TypedArray?, R> T.use(block: (T) -> R): R {
    var closed = false
    try {
        return block(this)
    } catch (e: Exception) {
        closed = true
        try {
            this?.recycle()
        } catch (recycleException: Exception) {
            // the original exception is rethrown below
        }
        throw e
    } finally {
        if (!closed) {
            this?.recycle()
        }
    }
}

/**
 * Runs the transaction synchronously and leaves it off the back stack, because commitNow does not
 * allow addToBackStack.
 */
inline fun <T : FragmentManager> T.commitNow(block: FragmentTransaction.() -> Unit) =
        beginTransaction()
                .apply(block)
                .commitNow()

/**
 * Adds the transaction to the back stack without a name and commits it asynchronously, so Back
 * reverses it.
 */
inline fun <T : FragmentManager> T.commit(block: FragmentTransaction.() -> Unit) {
    beginTransaction()
            .apply(block)
            .addToBackStack(null)
            .commit()
}

/**
 * The window is made non-focusable before show(). The activity's system UI flags are then copied
 * onto the dialog's decor view, and only after that is focus allowed again so the dialog can take
 * input. Copying the flags needs the decor view that show() creates.
 */
private fun Dialog.show(activity: Activity) {
    window?.apply {
        setFlags(FLAG_NOT_FOCUSABLE, FLAG_NOT_FOCUSABLE)
    }
    show()

    // hide the virtual keys
    window?.decorView?.systemUiVisibility = activity.window.decorView.systemUiVisibility

    // remove the focusable stuff
    window?.apply {
        clearFlags(FLAG_NOT_FOCUSABLE)
    }
}
