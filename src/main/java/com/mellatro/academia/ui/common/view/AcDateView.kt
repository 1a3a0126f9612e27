/*
 * Shows a date as a day-of-month number and a month label, inflated from a fixed layout. The two
 * text sizes are set once from XML attributes during construction. DeviceInfo comes lazily from
 * the Kodein container of the context and is first resolved inside initView to compute the default
 * sizes. Callers fill the view through either layout overload. The outline is replaced with a
 * full-size rectangle each time the view's size changes.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.graphics.Outline
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.mellatro.academia.R
import com.mellatro.academia.extension.toHtml
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.util.device.DeviceInfo
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

class AcDateView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs), KodeinAware {
    override val kodein: Kodein by kodein(context)
    private val device: DeviceInfo by instance()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_academia_date, this)
        initView(attrs)
    }

    private fun initView(attrs: AttributeSet?) {
        // The finally block recycles the TypedArray even if a lookup or setTextSize throws.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.AcDateView)
        try {
            // getDimensionPixelSize already yields pixels, so COMPLEX_UNIT_PX applies the value
            // without further scaling. When the attribute is absent, the fallback is
            // 28.toPixel(device).
            findViewById<TextView>(R.id.acDate).setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(R.styleable.AcDateView_acDateTextSize, 28.toPixel(device)).toFloat())
            findViewById<TextView>(R.id.acMonth).setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(R.styleable.AcDateView_acMonthTextSize, 14.toPixel(device)).toFloat())
        } finally {
            ta?.recycle()
        }
    }

    /**
     * Drops the time of day and delegates to the LocalDate overload.
     */
    fun layout(paramDate: LocalDateTime?) {
        val date = paramDate?.toLocalDate()
        layout(date)
    }

    fun layout(paramDate: LocalDate?) {
        val monthFullText = context.getString(R.string.month)
        // Month number followed by the month string inside a small tag, turned into styled text by
        // toHtml. For example, March gives 3 with a smaller label after it.
        val textMonth = "${paramDate?.monthValue}<small>$monthFullText</small>".toHtml()
        val viewMonth = findViewById<TextView>(R.id.acMonth)
        viewMonth.text = textMonth

        val dayOfMonth = "${paramDate?.dayOfMonth}"
        val viewDay = findViewById<TextView>(R.id.acDate)
        viewDay.text = dayOfMonth
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A new provider is needed because CustomOutline keeps the width and height it was
            // built with.
            outlineProvider = CustomOutline(w, h)
        }
    }

    /**
     * Rectangular outline from the origin to the size captured at creation.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private inner class CustomOutline(internal var width: Int, internal var height: Int) : ViewOutlineProvider() {

        override fun getOutline(view: View, outline: Outline) {
            outline.setRect(0, 0, width, height)
        }
    }
}
