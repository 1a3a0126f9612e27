/*
 * Text view that shows an event status, taking its string and background colour resources from
 * EventStatus.of for the given label name.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.mellatro.academia.params.EventStatus

class EventStatusView(context: Context, attrs: AttributeSet? = null)
    : AppCompatTextView(context, attrs) {

    fun setLabel(labelName: String) {
        val status = EventStatus.of(labelName)
        setText(status.stringResId)
        setBackgroundColor(ContextCompat.getColor(context, status.colorResId))
    }
}
