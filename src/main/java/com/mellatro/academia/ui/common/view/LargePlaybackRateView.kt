/*
 * Inflates the large playback rate layout and gets its PlaybackRate behaviour by delegating to a
 * PlaybackRateDelegate.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.mellatro.academia.R
import com.mellatro.academia.params.PlayBackRateType
import kotlinx.android.synthetic.main.view_large_playback_rate.view.*

class LargePlaybackRateView(context: Context, attrs: AttributeSet? = null)
    : ConstraintLayout(context, attrs), PlaybackRate by PlaybackRateDelegate() {

    init {

        LayoutInflater.from(context).inflate(R.layout.view_large_playback_rate, this)
    }

    // Passes this view and its labelTitle to the delegate's updateLabel for the given rate.
    fun updateLabel(rate: PlayBackRateType) {
        updateLabel(this, labelTitle, rate)
    }
}
