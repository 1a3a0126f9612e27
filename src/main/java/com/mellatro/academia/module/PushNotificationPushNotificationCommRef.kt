/*
 * Captures PushNotificationComm at runtime for PushNotificationFacadeFactory's lookup.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.PushNotificationComm
import org.kodein.di.TypeReference

class PushNotificationPushNotificationCommRef : TypeReference<PushNotificationComm>()
