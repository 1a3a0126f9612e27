/*
 * Sets a TextView's text to one entry of a string-array resource, picked by the rate's ordinal.
 */
package com.mellatro.academia.ui.common.view

import android.view.View
import android.widget.TextView
import com.mellatro.academia.R
import com.mellatro.academia.params.PlayBackRateType

class PlaybackRateDelegate : PlaybackRate {

    /**
     * The rate menu's labels are in PlayBackRateType ordinal order.
     */
    override fun updateLabel(view: View, label: TextView, rate: PlayBackRateType) {
        // Throws if the array has fewer entries than the enum has rates.
        label.text = view.resources
            .getStringArray(R.array.on_demand_video_controller_playback_rate_menu_list)[rate.ordinal]
    }
}
