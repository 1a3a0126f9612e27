/*
 * A clickable span that tags the clicked view with its data string and index, runs the callback
 * and then calls notPressTwice on the view. It draws its text in the given color with no
 * underline.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.mellatro.academia.R
import com.mellatro.academia.extension.notPressTwice

/**
 * リンクテキストClickableSpan
 */
class AcademiaClickableSpan(
    context: Context,
    private val data: String,
    @ColorRes colorRes: Int,
    private val callback: (View) -> Unit
) : ClickableSpan() {
    private var index = 0
    private var color: Int = ContextCompat.getColor(context, colorRes)

    override fun onClick(widget: View) {
        // The tags are set before the callback so that it can read the data and position from the
        // clicked view.
        widget.setTag(R.id.academia_view_tag_data, data)
        widget.setTag(R.id.academia_view_tag_position, index)
        callback(widget)
        widget.notPressTwice()
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        ds.color = color
    }
}
