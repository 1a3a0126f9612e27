/*
 * Kodein type token that keeps the concrete NotificationFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.NotificationFacadeImpl

import org.kodein.di.TypeReference

class NotificationFacadeImplReference : TypeReference<NotificationFacadeImpl>()
