/*
 * Kodein type token that keeps the concrete PushNotificationFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.PushNotificationFacadeImpl

import org.kodein.di.TypeReference

class PushNotificationFacadeImplReference : TypeReference<PushNotificationFacadeImpl>()
