/*
 * A text view that labels itself with a playback rate through the delegated PlaybackRate.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.mellatro.academia.params.PlayBackRateType

/**
 * The playback rate label of the portrait player controller.
 */
class PlaybackRateView(context: Context, attrs: AttributeSet? = null)
    : AppCompatTextView(context, attrs), PlaybackRate by PlaybackRateDelegate() {

    fun updateLabel(rate: PlayBackRateType) {
        // Passes itself twice: once as the view that supplies resources and once as the label to
        // set.
        updateLabel(this, this, rate)
    }
}
