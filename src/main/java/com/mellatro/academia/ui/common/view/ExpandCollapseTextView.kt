/*
 * Shows text collapsed to a set number of lines, with a shadow that expands it on tap and an
 * optional tap-to-collapse on the text. The decision is made on the first measure pass, and is
 * made again after refresh(). That pass measures with unlimited lines and compares the line count
 * to ectMaxLines (default 4). Text that fits reports true to the callback. Longer text is cut with
 * an ellipsis and reports false. Because the callback and initExpand() are read during that pass,
 * they only take effect if set before it runs.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.show
import kotlinx.android.synthetic.main.view_expand_collapse_textview.view.*

class ExpandCollapseTextView(context: Context, attrs: AttributeSet? = null)
    : RelativeLayout(context, attrs) {

    private var maxTextLine = 4
    private var headerSummaryExpand = false
    private var onExpandCollapseCallback: ((Boolean) -> Unit)? = null
    private var initialized = false
    // When true, only the shadow is clickable, and the shadow is hidden once expanded, so a tap
    // cannot collapse the text again.
    private var expandOneWay = false
    private var initExpand = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_expand_collapse_textview, this)
        val array = context.obtainStyledAttributes(attrs, R.styleable.ExpandCollapseTextView)
        try {
            maxTextLine = array.getInt(R.styleable.ExpandCollapseTextView_ectMaxLines, 4)
            expandOneWay = array.getBoolean(R.styleable.ExpandCollapseTextView_ectOneWay, false)
        } finally {
            array.recycle()
        }
    }

    fun setOnExpandCollapseCallback(callback: (Boolean) -> Unit) {
        onExpandCollapseCallback = callback
    }

    // Clearing initialized makes the next onMeasure repeat the line count check, for example after
    // the text changes.
    fun refresh() {
        initialized = false
        headerSummaryExpand = false
        requestLayout()
    }

    // Consumed once: the next measure that finds overflowing text expands it immediately, then
    // clears the flag.
    fun initExpand() {
        initExpand = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // After the first pass the current maxLines is kept, so the expanded or collapsed state
        // survives later layouts.
        if (initialized) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Measure once with unlimited lines to find out whether the text needs collapsing
        initialized = true
        expandableText.maxLines = Integer.MAX_VALUE
        textShadow.gone()

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // For example, with maxTextLine 4, three lines report true and nothing is wired, while six
        // lines are cut to four.
        if (expandableText.lineCount <= maxTextLine) {
            onExpandCollapseCallback?.invoke(true)
            return
        } else if (expandableText.lineCount > maxTextLine) {
            expandableText.maxLines = maxTextLine
            expandableText.ellipsize = TextUtils.TruncateAt.END
            textShadow.show()
            onExpandCollapseCallback?.invoke(false)
            textShadow.setOnClickListener { expandCollapse() }
            if (expandOneWay.not()) expandableText.setOnClickListener { expandCollapse() }

            if (initExpand) {
                initExpand = false
                expandCollapse()
            }
        }
        // Measured again so the reported size matches the reduced maxLines.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // Toggles between collapsed and full text, and passes the callback the new state: true when
    // the text has just been expanded.
    private fun expandCollapse() {

        if (headerSummaryExpand) {
            expandableText.maxLines = maxTextLine
            expandableText.ellipsize = TextUtils.TruncateAt.END
            textShadow.show()
        } else {
            expandableText.maxLines = Int.MAX_VALUE
            expandableText.ellipsize = null
            textShadow.gone()
        }

        onExpandCollapseCallback?.invoke(!headerSummaryExpand)
        headerSummaryExpand = !headerSummaryExpand
    }
}
