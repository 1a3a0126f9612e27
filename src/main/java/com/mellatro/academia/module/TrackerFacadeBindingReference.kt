/*
 * Kodein type token that keeps the TrackerFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.TrackerFacade

import org.kodein.di.TypeReference

class TrackerFacadeBindingReference : TypeReference<TrackerFacade>()
