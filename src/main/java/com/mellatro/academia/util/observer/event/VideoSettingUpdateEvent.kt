/*
 * Wraps a VideoSeriesSetting as an Event; equality follows the settings.
 */
package com.mellatro.academia.util.observer.event

import com.mellatro.academia.model.VideoSeriesSetting

data class VideoSettingUpdateEvent(val settings: VideoSeriesSetting) : Event
