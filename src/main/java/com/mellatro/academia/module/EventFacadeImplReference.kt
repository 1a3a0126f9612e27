/*
 * Kodein type token that keeps the concrete EventFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.EventFacadeImpl

import org.kodein.di.TypeReference

class EventFacadeImplReference : TypeReference<EventFacadeImpl>()
