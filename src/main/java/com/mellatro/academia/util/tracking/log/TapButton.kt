/*
 * Button tap tracking record pairing a screen display with a button label; id and attribute
 * default to null.
 */
package com.mellatro.academia.util.tracking.log

import com.mellatro.academia.util.tracking.Tracker
import com.mellatro.academia.util.tracking.log.param.ButtonLabel
import com.mellatro.academia.util.tracking.log.param.Display

data class TapButton(
  val display: Display,
  val label: ButtonLabel,
  val id: Long? = null,
  val attribute : String? = null,
) : Log(Tracker.TAP_BUTTON.keyName)
