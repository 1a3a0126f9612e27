/*
 * Kodein type token that keeps the EventFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.EventFacade

import org.kodein.di.TypeReference

class EventFacadeBindingReference : TypeReference<EventFacade>()
