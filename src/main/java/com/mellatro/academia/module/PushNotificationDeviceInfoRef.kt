/*
 * Holds DeviceInfo's type at runtime for PushNotificationFacadeFactory's lookup.
 */
package com.mellatro.academia.module

import com.mellatro.academia.util.device.DeviceInfo
import org.kodein.di.TypeReference

class PushNotificationDeviceInfoRef : TypeReference<DeviceInfo>()
