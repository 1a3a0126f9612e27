/*
 * Notification tap tracking record; the factory copies the title, message and uri from a push
 * notification, turning each null into an empty string.
 */
package com.mellatro.academia.util.tracking.log

import com.mellatro.academia.model.PushNotification
import com.mellatro.academia.util.tracking.Tracker

data class TapNotification(
  val title: String,
  val message: String,
  val link: String
) : Log(Tracker.TAP_NOTIFICATION.keyName) {

  companion object {
    fun from(notification: PushNotification) = TapNotification(
      title = (notification.title ?: ""),
      message = (notification.message ?: ""),
      link = (notification.uri ?: "")
    )
  }
}
