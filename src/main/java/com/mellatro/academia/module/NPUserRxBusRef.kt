/*
 * Carries RxBus as the runtime type key for NPUserFacadeFactory.
 */
package com.mellatro.academia.module

import com.mellatro.academia.util.observer.bus.RxBus
import org.kodein.di.TypeReference

class NPUserRxBusRef : TypeReference<RxBus>()
