package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.AcademiaTokenComm
import com.mellatro.academia.usecase.impl.NPTokenFacadeImpl
import com.mellatro.academia.util.user.AcademiaUserManager
import org.kodein.di.DKodeinAware
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * Both dependencies come from the same receiver; a missing binding aborts before NPTokenFacadeImpl
 * exists.
 */
object NPTokenFacadeFactory : (NoArgSimpleBindingKodein<*>) -> NPTokenFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): NPTokenFacadeImpl {
        val academiaTokenComm = (receiver as DKodeinAware).dkodein.Instance(TT(NPTokenAcademiaTokenCommRef()), null) as AcademiaTokenComm
        // This reference uses the same type and the same null tag, so it resolves the untagged
        // AcademiaUserManager binding.
        val academiaUserManager = (receiver as DKodeinAware).dkodein.Instance(TT(NPTokenAcademiaUserManagerRef()), null) as AcademiaUserManager

        return NPTokenFacadeImpl(academiaTokenComm, academiaUserManager)
    }
}
