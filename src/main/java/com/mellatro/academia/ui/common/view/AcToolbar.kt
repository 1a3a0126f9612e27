/*
 * Custom toolbar view that inflates a fixed layout and lets each screen set the title or logo, a
 * left button, a right icon or button, and the background. Construction inflates the layout, hides
 * both right-side controls, then applies XML attributes in order: title, no-title, transparency,
 * and status bar padding. Every setter looks up its child view by id on each call instead of
 * caching it. Clicks go through setOnNotTwiceClickListener and forward to optional callbacks; a
 * later call on the same slot replaces the earlier listener.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.mellatro.academia.R
import com.mellatro.academia.extension.getColorCompat
import com.mellatro.academia.extension.getDrawableCompat
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.loadCircle
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.model.User
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class AcToolbar constructor(
    context:  Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), KodeinAware {

    override val kodein: Kodein by kodein(context)

    /**
     * Used only to convert the extra top padding when acHasStatusBar is set.
     */
    private val device: DeviceInfo by instance()

    /**
     * Stays null until setLogoCallback is called, so logo taps before then do nothing.
     */
    private var logoCallback: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_toolbar, this)
        // Must follow the inflate, since initToolbar finds the inflated children by id.
        initToolbar(attrs)
    }

    /**
     * A null or empty title is ignored and leaves the current state. A non-empty one hides the
     * logo, so the logo and the title text never show together after this call.
     */
    fun setTitle(title: String?) {
        if (!title.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.logo).gone()
            findViewById<AppCompatTextView>(R.id.toolbarTitle).show()
            findViewById<AppCompatTextView>(R.id.toolbarTitle).text = title
        }
    }

    /**
     * Hides both the title and the logo; a later setTitle with text shows the title again.
     */
    fun noTitle() {
        findViewById<AppCompatTextView>(R.id.toolbarTitle).gone()
        findViewById<ImageView>(R.id.logo).gone()
    }

    fun setLogoCallback(callback: (() -> Unit)) {
        logoCallback = callback
    }

    /**
     * The back arrow and showSpecifiedLeftButton share the same view, so whichever is called last
     * sets its icon and listener. A null callback leaves a visible button that does nothing.
     */
    fun showBackButton(callback: (() -> Unit)? = null) {
        findViewById<ImageView>(R.id.back)?.apply {
            show()
            setImageResource(R.drawable.ic_arrow_back)
            setOnNotTwiceClickListener {
                callback?.invoke()
            }
        }
    }

    fun showSpecifiedLeftButton(@DrawableRes resId: Int, callback: (() -> Unit)? = null) {
        findViewById<ImageView>(R.id.back)?.apply {
            show()
            setImageResource(resId)
            setOnNotTwiceClickListener {
                callback?.invoke()
            }
        }
    }

    fun hideUserIcon() {
        findViewById<ImageView>(R.id.rightIcon).gone()
    }

    /**
     * What loadCircle shows for a null user or icon is decided there, not here.
     */
    fun showUserIcon(imageFacade: ImageFacade, user: User?, callback: ((ImageView) -> Unit)? = null) {
        findViewById<ImageView>(R.id.rightIcon).apply {
            show()
            loadCircle(imageFacade, user?.displayIcon, ImageFacade.AttributeData.ofUser())
            setOnNotTwiceClickListener {
                // Inside apply the receiver is the icon itself, and View.findViewById returns the
                // view when its own id matches, so the callback gets this same icon.
                callback?.invoke(findViewById(R.id.rightIcon))
            }
        }
    }

    /**
     * Uses the same view as showUserIcon, replacing its image and click handler.
     */
    fun showRightIcon(@DrawableRes resId: Int, callback: ((ImageView) -> Unit)? = null) {
        findViewById<ImageView>(R.id.rightIcon).apply {
            show()
            setImageResource(resId)
            setOnNotTwiceClickListener {
                callback?.invoke(findViewById(R.id.rightIcon))
            }
        }
    }

    fun showRightButton(@StringRes resId: Int, callback: ((Button) -> Unit)? = null) {
        findViewById<Button>(R.id.rightButton).apply {
            show()
            setText(resId)
            setOnNotTwiceClickListener {
                callback?.invoke(findViewById(R.id.rightButton))
            }
        }
    }

    /**
     * Replaces the button's whole background with the drawable, unlike showRightButton, which
     * keeps the layout's background.
     */
    fun showSpecifiedRightButton(@StringRes strRes: Int, @DrawableRes drawableRes: Int, callback: ((Button) -> Unit)? = null) {
        findViewById<Button>(R.id.rightButton).apply {
            show()
            setBackgroundResource(drawableRes)
            setText(strRes)
            setOnNotTwiceClickListener {
                callback?.invoke(findViewById(R.id.rightButton))
            }
        }
    }

    fun updateBackgroundColor(@ColorRes colorRes: Int) {
        findViewById<ConstraintLayout>(R.id.toolbarContainer).apply {
            setBackgroundColor(context.getColorCompat(colorRes))
        }
        // Forces a redraw with the new color.
        findViewById<ConstraintLayout>(R.id.toolbarContainer).invalidate()
    }

    fun updateBackground(@DrawableRes drawableRes: Int) {
        findViewById<ConstraintLayout>(R.id.toolbarContainer).apply {
            background = context.getDrawableCompat(drawableRes)
        }
        findViewById<ConstraintLayout>(R.id.toolbarContainer).invalidate()
    }
    /**
     * Overload for a drawable built in code rather than taken from resources.
     */
    fun updateBackground(drawable: Drawable) {
        findViewById<ConstraintLayout>(R.id.toolbarContainer).apply {
            background = drawable
        }
        findViewById<ConstraintLayout>(R.id.toolbarContainer).invalidate()
    }

    private fun initToolbar(attrs: AttributeSet?) {
        findViewById<ImageView>(R.id.rightIcon).gone()
        findViewById<Button>(R.id.rightButton).gone()

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AcToolbar)
        try {
            // The title is applied before the no-title flag so that the flag wins when both are
            // set.
            setTitle(typedArray.getString(R.styleable.AcToolbar_acTitle))
            // Applied after the title so that the flag wins when both are set.
            val hasNoTitle = typedArray.getBoolean(R.styleable.AcToolbar_acNoTitle, false)
            if (hasNoTitle) {
                noTitle()
            }
            val isTransparent = typedArray.getBoolean(R.styleable.AcToolbar_acTransparent, false)
            // Only checked at construction; later background updates override it.
            if (isTransparent) {
                findViewById<ConstraintLayout>(R.id.toolbarContainer).apply {
                    setBackgroundColor(context.getColorCompat(R.color.acTransparent))
                }
            }
            val hasStatusbar = typedArray.getBoolean(R.styleable.AcToolbar_acHasStatusBar, false)
            if (hasStatusbar) {
                // Pads by the system status bar height plus 8 converted through toPixel, so
                // content starts below a status bar drawn over the view.
                updatePaddingTop(getStatusBarHeight() + 8.toPixel(device))
            }
        } finally {
            // Runs in finally so the typed array is released even if reading an attribute throws.
            typedArray.recycle()
        }

        // Registered once; the lambda reads logoCallback at tap time, so setLogoCallback works
        // whenever it is called.
        findViewById<ImageView>(R.id.logo).setOnNotTwiceClickListener { logoCallback?.invoke() }
    }

    private fun updatePaddingTop(padding: Int) {
        findViewById<ConstraintLayout>(R.id.toolbarContainer).apply {
            // Only the top changes; left, right and bottom keep their current values.
            setPadding(paddingLeft, padding, paddingRight, paddingBottom)
            requestLayout()
        }
    }

    private fun getStatusBarHeight(): Int {
        // Looks up the platform's own dimension by name. A result of 0 means it was not found, so
        // the height is 0 and only the fixed 8 is added.
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

}
