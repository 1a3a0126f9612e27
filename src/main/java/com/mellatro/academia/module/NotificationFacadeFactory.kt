package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import com.mellatro.academia.usecase.impl.NotificationFacadeImpl
import org.kodein.di.DKodeinAware
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * Kodein binding body; each call resolves the dependency again and returns a new
 * NotificationFacadeImpl.
 */
object NotificationFacadeFactory : (NoArgSimpleBindingKodein<*>) -> NotificationFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): NotificationFacadeImpl {
        // Throws if the receiver lacks DKodeinAware or the untagged binding is not an
        // AuthenticatedUserComm.
        val authenticatedUserComm = (receiver as DKodeinAware).dkodein.Instance(TT(NotificationAuthenticatedUserCommRef()), null) as AuthenticatedUserComm

        return NotificationFacadeImpl(authenticatedUserComm)
    }
}
