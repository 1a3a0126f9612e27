/*
 * Banner tap tracking record; the factory copies the link and the internal-browser flag, mapping
 * null to empty and false.
 */
package com.mellatro.academia.util.tracking.log

import com.mellatro.academia.model.Banner
import com.mellatro.academia.util.tracking.Tracker

data class TapBanner(
  val link: String,
  val internal: Boolean
) : Log(Tracker.TAP_BANNER.keyName) {

  companion object {
    fun from(banner: Banner) = TapBanner(
          link = banner.link ?: "",
      internal = (banner.useInternalBrowser ?: false)
    )
  }
}
