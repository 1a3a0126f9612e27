/*
 * Supplies a Kodein no-arg binding function that builds ExternalAppFacadeIImpl and takes nothing
 * from the container.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.ExternalAppFacadeIImpl

import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object ExternalAppFacadeFactory : (NoArgSimpleBindingKodein<Any>) -> ExternalAppFacadeIImpl {
    override fun invoke(receiver: NoArgSimpleBindingKodein<Any>): ExternalAppFacadeIImpl {
        // The receiver is ignored, and each invoke constructs a new instance.
        return ExternalAppFacadeIImpl()
    }
}
