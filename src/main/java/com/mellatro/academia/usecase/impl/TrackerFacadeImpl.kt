/*
 * Sends analytics events to FirebaseAnalytics, built from a Log object. send fills a Bundle with
 * time, device, OS and user fields, then reads each member property of the log by reflection. The
 * property named "tracker" becomes the event name and every other property becomes a string
 * parameter. The user id and user property are refreshed before each event is logged.
 */
package com.mellatro.academia.usecase.impl

import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.util.json.ISO8601Utils
import com.mellatro.academia.util.tracking.log.Log
import com.mellatro.academia.util.user.AcademiaUserManager
import java.util.Date
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class TrackerFacadeImpl(
    private val manager: AcademiaUserManager,
    private val analytics: FirebaseAnalytics
) : TrackerFacade {

    override fun send(log: Log) {
        val bundle = Bundle()
        // The timestamp is taken at the moment of sending and formatted by ISO8601Utils.
        bundle.putString("time", ISO8601Utils.format(Date(), true))
        bundle.putString("model", Build.MODEL)
        bundle.putString("os", "android")
        bundle.putString("osVersion", Build.VERSION.RELEASE)
        bundle.putString("appVersionCode", 105.toString())
        bundle.putString("userId", manager.self.uid.toString())
        bundle.putString("isAcademiaUser", if (manager.isAcademiaUser()) "1" else "0")
        // This stays the event name when the log class has no "tracker" property.
        var tracker = "unknown"

        // The "tracker" property names the event; every other property becomes a parameter.
        log::class.memberProperties.forEach {
            @Suppress("UNCHECKED_CAST")
            val property = it as KProperty1<Any, *>
            // Private properties become readable too, so they are also sent as parameters.
            property.isAccessible = true

            if (property.name == "tracker") {
                tracker = property.get(log).toString()
            } else {
                // Values go through toString, so a null property value is stored as the string
                // "null".
                bundle.putString(property.name, property.get(log).toString())
            }
        }

        setUserProperties()
        analytics.logEvent(tracker, bundle)
    }

    private fun setUserProperties() {
        analytics.let {
            it.setUserId(manager.self.uid.toString())
            it.setUserProperty("isAcademiaUser", if (manager.isAcademiaUser()) "true" else "false")
        }
    }

}
