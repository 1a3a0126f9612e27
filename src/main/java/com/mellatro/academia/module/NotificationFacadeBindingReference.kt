/*
 * Kodein type token that keeps the NotificationFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.NotificationFacade

import org.kodein.di.TypeReference

class NotificationFacadeBindingReference : TypeReference<NotificationFacade>()
