package com.mellatro.academia.ui.common.view

import android.view.View
import android.widget.TextView
import com.mellatro.academia.params.PlayBackRateType

/**
 * Shows a playback rate as a label such as "1.5x".
 */
interface PlaybackRate {
    fun updateLabel(view: View, label: TextView, rate: PlayBackRateType)
}
