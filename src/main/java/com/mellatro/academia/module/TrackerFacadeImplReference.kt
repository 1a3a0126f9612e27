/*
 * Kodein type token that keeps the concrete TrackerFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.TrackerFacadeImpl

import org.kodein.di.TypeReference

class TrackerFacadeImplReference : TypeReference<TrackerFacadeImpl>()
