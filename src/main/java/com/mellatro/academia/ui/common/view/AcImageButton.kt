/*
 * Compound button made of an icon and a description text, inflated from a fixed layout and
 * configured from XML attributes at construction. Text size, text and icon come from styled
 * attributes. When those are absent, they fall back to a toPixel-converted size, the app name
 * string and a close icon. After construction, setIconRes swaps the icon, and setDisabled tints
 * the icon and recolours the text. This class has no method that undoes setDisabled.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.mellatro.academia.R
import com.mellatro.academia.extension.setImageDrawableCompat
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.util.device.DeviceInfo
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class AcImageButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs), KodeinAware {
    override val kodein: Kodein by kodein(context)
    private val device: DeviceInfo by instance()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_common_image_button, this)
        initView(attrs)
    }

    fun setIconRes(@DrawableRes iconRes: Int) {
        findViewById<ImageView>(R.id.icon).setImageDrawableCompat(iconRes)
    }

    fun setDisabled() {
        findViewById<ImageView>(R.id.icon).apply {
            // SRC_ATOP paints the tint only over the icon's opaque pixels, so its shape stays
            // intact.
            ImageViewCompat.setImageTintMode(this, PorterDuff.Mode.SRC_ATOP)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(Color.parseColor("#99000000")))
        }

        findViewById<TextView>(R.id.description).apply {
            setTextColor(ContextCompat.getColor(context, R.color.acTextColorSubDisabled))
        }
    }

    private fun initView(attrs: AttributeSet?) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.AcImageButton)
        try {
            findViewById<TextView>(R.id.description).setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(R.styleable.AcImageButton_aibTextSize, 14.toPixel(device)).toFloat())
            // getResourceId returns the app_name fallback when aibText is unset, so getText always
            // receives a resource id.
            findViewById<TextView>(R.id.description).text = context.getText(ta.getResourceId(R.styleable.AcImageButton_aibText, R.string.app_name))
            findViewById<ImageView>(R.id.icon).setImageResource(ta.getResourceId(R.styleable.AcImageButton_aibDrawable, R.drawable.ic_close))
        } finally {
            // Recycling in finally returns the TypedArray even when a lookup throws.
            ta?.recycle()
        }
    }
}
