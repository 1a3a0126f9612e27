/*
 * Captures PushNotificationComm at runtime as DeviceFacadeFactory's lookup type.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.PushNotificationComm
import org.kodein.di.TypeReference

class DeviceFacadePushNotificationCommRef : TypeReference<PushNotificationComm>()
