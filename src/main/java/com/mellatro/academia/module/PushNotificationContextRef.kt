/*
 * Keeps android.content.Context at runtime as PushNotificationFacadeFactory's lookup key.
 */
package com.mellatro.academia.module

import android.content.Context
import org.kodein.di.TypeReference

class PushNotificationContextRef : TypeReference<Context>()
