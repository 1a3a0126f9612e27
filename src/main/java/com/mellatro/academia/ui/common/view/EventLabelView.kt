/*
 * Shows an event's label badge. It shows a check mark when the user has participated, otherwise
 * the event's label text, or nothing when there is no label.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Event

import kotlinx.android.synthetic.main.view_event_label.view.*

class EventLabelView(context: Context, attrs: AttributeSet? = null)
    : RelativeLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_event_label, this)
    }

    fun updateLabel(event: Event) {
        // Participation takes priority over the label text, and a null application counts as not
        // participated.
        if (event.application?.participated == true) {
            label.show()
            checkMark.show()
            labelTitle.gone()
        } else {
            // Only this branch hides the whole label; the others call show because an earlier call
            // may have hidden it.
            if (event.label.isNullOrEmpty()) {
                label.gone()
            } else {
                label.show()
                checkMark.gone()
                labelTitle.show()
                labelTitle.text = event.label
            }
        }
    }
}
