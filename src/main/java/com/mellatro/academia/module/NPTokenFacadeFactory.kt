/*
 * Assembles an NPTokenFacadeImpl: two lookups on the receiver's direct container, one for
 * AcademiaTokenComm and one for AcademiaUserManager, feed its constructor.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.NPTokenFacadeImpl
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

object NPTokenFacadeFactory : (NoArgSimpleBindingKodein<*>) -> NPTokenFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): NPTokenFacadeImpl {
        // Both lookups pass a null tag, so only untagged bindings can satisfy them.
        val academiaTokenComm = receiver.dkodein.Instance(TT(NPTokenAcademiaTokenCommRef()), null)
        val academiaUserManager = receiver.dkodein.Instance(TT(NPTokenAcademiaUserManagerRef()), null)

        return NPTokenFacadeImpl(academiaTokenComm, academiaUserManager)
    }
}
