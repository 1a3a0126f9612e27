/*
 * Pairs each of six tracking categories with exactly one Log subclass, and gives each category a
 * lowercase key built from its constant name.
 */
package com.mellatro.academia.util.tracking

import com.mellatro.academia.util.tracking.log.Browse
import com.mellatro.academia.util.tracking.log.ControlVideo
import com.mellatro.academia.util.tracking.log.Log
import com.mellatro.academia.util.tracking.log.PurchaseEvent
import com.mellatro.academia.util.tracking.log.TapBanner
import com.mellatro.academia.util.tracking.log.TapButton
import com.mellatro.academia.util.tracking.log.TapNotification

import java.util.Locale

import kotlin.reflect.KClass

enum class Tracker(val kClass: KClass<out Log>) {
    BROWSE(Browse::class),
    TAP_BUTTON(TapButton::class),
    CONTROL_VIDEO(ControlVideo::class),
    TAP_NOTIFICATION(TapNotification::class),
    TAP_BANNER(TapBanner::class),
    PURCHASE_EVENT(PurchaseEvent::class);

    /**
     * Lowercasing with Locale.US gives the same key whatever the device locale, so TAP_BUTTON
     * always becomes tap_button.
     */
    val keyName = name.toLowerCase(Locale.US)
}
