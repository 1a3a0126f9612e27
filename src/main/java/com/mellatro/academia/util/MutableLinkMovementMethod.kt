/*
 * Sends a finger-up on a URLSpan to a callback with the parsed Uri and consumes the event. Other
 * touches, and positions with no span, fall through to LinkMovementMethod.
 */
package com.mellatro.academia.util

import android.net.Uri
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * LinkMovementMethod whose link taps go to a listener instead of opening the URL. Without a
 * listener it behaves as LinkMovementMethod.
 */
class MutableLinkMovementMethod : LinkMovementMethod() {

    private var onUrlClickListener: ((Uri) -> Unit)? = null

    fun setOnUrlClickListener(listener: (Uri) -> Unit) {
        onUrlClickListener = listener
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val listener = onUrlClickListener
        // Only ACTION_UP is intercepted, so ACTION_DOWN and moves still reach the superclass.
        if (listener != null && event.action == MotionEvent.ACTION_UP) {
            val offset = widget.getOffsetForPosition(event.x, event.y)
            // Only the first URLSpan found at the touched character offset is used.
            buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()?.let {
                listener(Uri.parse(it.url))
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
