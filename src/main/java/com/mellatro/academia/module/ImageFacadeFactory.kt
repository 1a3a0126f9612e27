/*
 * Returns a new ImageFacadeImpl on each invoke; the receiver is ignored because the facade needs
 * no dependencies.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.ImageFacadeImpl
import org.kodein.di.bindings.NoArgSimpleBindingKodein

object ImageFacadeFactory : (NoArgSimpleBindingKodein<*>) -> ImageFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): ImageFacadeImpl {

        return ImageFacadeImpl()
    }
}
