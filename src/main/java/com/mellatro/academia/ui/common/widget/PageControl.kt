/*
 * Shows a row of dots, one per page. Each dot is a PageControlCircle that holds a selected oval
 * and a normal oval and shows only one of them. Colours and size start from defaults, then come
 * from the PageControl styleable attributes when the view is inflated with attrs. setPageCount
 * rebuilds the dots and setPage lights one; initWithViewPager drives both from a ViewPager's
 * adapter count and its selection changes. setSelectedColor and setColor only reach dots built by
 * a later setPageCount.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.util.device.DeviceInfo
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class PageControl constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), KodeinAware {

    override val kodein: Kodein by kodein(context)
    private val device: DeviceInfo by instance()

    private var pages = 1
    private var selectedColor = Color.GRAY
    private var color = Color.LTGRAY
    /**
     * This is declared after kodein and device so the lazy lookup has a Kodein when this
     * initializer runs. The value is also the fallback for pcSize.
     */
    private var size = 10.toPixel(device)
    private val circles = mutableListOf<PageControlCircle>()

    init {
        initLayout(context, attrs)
    }

    fun setSelectedColor(selectedColor: Int) {
        this.selectedColor = selectedColor
    }

    fun setColor(color: Int) {
        this.color = color
    }

    fun initWithViewPager(pager: ViewPager) {
        // A pager with no adapter, or with zero pages, leaves the control untouched and gets no
        // listener.
        val pageCount = pager.adapter?.count ?: 0
        if (pageCount == 0) {
            return
        }
        setPageCount(pageCount)
        setPage(0)

        // Only selection changes update the dots; scroll offsets are ignored.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                setPage(position)
            }
        })
    }

    fun setPageCount(count: Int) {
        // The old dots are removed first, so the view holds exactly count dots. Every new dot
        // starts inactive, so setPage is needed to show a selection.
        circles.forEach { removeView(it) }
        circles.clear()

        pages = count
        setCircles()
    }

    fun setPage(selected: Int) {
        // Out-of-range positions, and calls made before any dots exist, are ignored. For example,
        // setPage(3) with 3 pages leaves the current dot lit.
        if (selected >= pages || selected < 0 || circles.isEmpty()) {
            return
        }
        (0 until pages).forEach { index ->
            if (index == selected) {
                circles[index].activate()
            } else {
                circles[index].inactivate()
            }
        }
    }

    private fun initLayout(context: Context, attrs: AttributeSet? = null) {
        orientation = HORIZONTAL
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageControl)
            try {
                selectedColor = typedArray.getColor(R.styleable.PageControl_pcSelectedColor, Color.GRAY)
                color = typedArray.getColor(R.styleable.PageControl_pcColor, Color.LTGRAY)
                size = typedArray.getDimensionPixelSize(R.styleable.PageControl_pcSize, size)
            } finally {
                typedArray.recycle()
            }
        }
    }

    private fun setCircles() {
        (0 until pages).forEach { _ ->
            val circle = PageControlCircle(context, selectedColor, color, size)
            circles.add(circle)
            addView(circle)
        }
    }

    private class PageControlCircle(
        context: Context,
        selectedColor: Int,
        normalColor: Int,
        size: Int
    ) : LinearLayout(context) {

        private val selected = createView(selectedColor, size)
        private val normal = createView(normalColor, size)

        init {
            addView(selected)
            addView(normal)
            val params = LayoutParams(size, size)
            // The margin is half the size on every side, so a 10-pixel dot takes 20 pixels along
            // the row: 5 + 10 + 5.
            val margin = (size * 0.5).toInt()
            params.setMargins(margin, margin, margin, margin)
            layoutParams = params
            inactivate()
        }

        internal fun activate() {
            selected.show()
            normal.gone()
        }

        internal fun inactivate() {
            normal.show()
            selected.gone()
        }

        private fun createView(color: Int, size: Int): View {
            val view = LinearLayout(context)
            view.layoutParams = LayoutParams(size, size)

            val circleDrawable = ShapeDrawable(OvalShape())
            circleDrawable.paint.color = color
            view.background = circleDrawable
            return view
        }
    }
}
