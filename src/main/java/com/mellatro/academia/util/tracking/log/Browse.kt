/*
 * Browse tracking record, tagged with the BROWSE key name; from defaults to empty and id to null.
 */
package com.mellatro.academia.util.tracking.log

import com.mellatro.academia.util.tracking.Tracker
import com.mellatro.academia.util.tracking.log.param.Display

data class Browse(
  val display: Display,
  val from: String = "",
  val id: Long? = null
) : Log(Tracker.BROWSE.keyName) {

}
