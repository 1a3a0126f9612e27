/*
 * Video-control tracking record: a required button label plus optional playback fields that
 * default to null, tagged CONTROL_VIDEO.
 */
package com.mellatro.academia.util.tracking.log

import com.mellatro.academia.util.tracking.Tracker
import com.mellatro.academia.util.tracking.log.param.ButtonLabel

data class ControlVideo(
  val label: ButtonLabel,
  val id: Long? = null,
  val progress: Long? = null,
  val position: Long? = null,
  val speed: Float? = null,
  val type: String? = null
) : Log(Tracker.CONTROL_VIDEO.keyName)
