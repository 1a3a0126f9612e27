/*
 * Provides a Kodein module where every request for ViewPool gets the same lazily created instance.
 */
package com.mellatro.academia.module

import com.mellatro.academia.ui.pool.ViewPool
import com.mellatro.academia.ui.pool.impl.ViewPoolImpl
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton

object ViewPoolModule {
    fun provide() = Kodein.Module("ViewPoolModule") {
        bind<ViewPool>() with singleton { ViewPoolImpl() }
    }
}
