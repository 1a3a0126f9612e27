/*
 * Keeps RxBus as a runtime-readable type argument for Kodein lookups.
 */
package com.mellatro.academia.ui.videodetail

import com.mellatro.academia.util.observer.bus.RxBus

import org.kodein.di.TypeReference

class RxBusTypeReference : TypeReference<RxBus>()
