/*
 * Kodein type token that keeps the PushNotificationFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.PushNotificationFacade

import org.kodein.di.TypeReference

class PushNotificationFacadeBindingReference : TypeReference<PushNotificationFacade>()
