/*
 * Returns a new NPPickFacadeImpl on each invoke; the receiver is never read because the
 * constructor takes nothing.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.NPPickFacadeImpl
import org.kodein.di.bindings.NoArgSimpleBindingKodein

object NPPickFacadeFactory : (NoArgSimpleBindingKodein<*>) -> NPPickFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): NPPickFacadeImpl {

        return NPPickFacadeImpl()
    }
}
