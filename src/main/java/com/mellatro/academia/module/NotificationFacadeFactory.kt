/*
 * Creates a NotificationFacadeImpl by resolving AuthenticatedUserComm from the receiver's direct
 * container through its TypeReference and passing it to the constructor.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.NotificationFacadeImpl
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

object NotificationFacadeFactory : (NoArgSimpleBindingKodein<*>) -> NotificationFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): NotificationFacadeImpl {
        // Throws if the untagged binding is not an AuthenticatedUserComm.
        val authenticatedUserComm = receiver.dkodein.Instance(TT(NotificationAuthenticatedUserCommRef()), null)

        // The resolved value is already typed as AuthenticatedUserComm, so it goes straight into
        // the constructor.
        return NotificationFacadeImpl(authenticatedUserComm)
    }
}
