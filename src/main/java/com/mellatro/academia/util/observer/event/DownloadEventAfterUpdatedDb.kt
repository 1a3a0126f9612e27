/*
 * Event holding a single DownloadVideo for subscribers on the bus.
 */
package com.mellatro.academia.util.observer.event

import com.mellatro.academia.model.DownloadVideo

data class DownloadEventAfterUpdatedDb(val video: DownloadVideo) : Event
