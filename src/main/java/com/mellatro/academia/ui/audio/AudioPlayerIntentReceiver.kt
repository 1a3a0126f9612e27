/*
 * Receives broadcast intents and passes each known action (move, stop or switch playback) to the
 * matching AudioPlayerService call, with the receiving context.
 */
package com.mellatro.academia.ui.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AudioPlayerIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, action or context, or any other action, makes the broadcast a no-op.
        intent?.action?.also {
            context?.run {
                when (it) {
                    AudioPlayerService.ACTION_MOVE -> AudioPlayerService.move(this)
                    AudioPlayerService.ACTION_STOP -> AudioPlayerService.stop(this)
                    AudioPlayerService.ACTION_SWITCH_PLAYBACK -> AudioPlayerService.mediaActionSwitchPlayback(this)
                    else -> Unit
                }
            }
        }

    }
}
