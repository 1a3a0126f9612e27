/*
 * Delivers an event to the activity as a DownloadMenuEvent, deferred through a Handler on the
 * calling thread's Looper, so it runs later.
 */
package com.mellatro.academia.ui.videodetail

import android.os.Handler

import com.mellatro.academia.util.observer.event.DownloadMenuEvent
import com.mellatro.academia.util.observer.event.Event

private class InitBusEventHandler(private val activity: VideoDetailActivity) : Function1<Event, Unit> {
    override fun invoke(event: Event) {
        Handler().post {
            activity.handleDownloadMenuEvent(event as DownloadMenuEvent)
        }
    }
}
