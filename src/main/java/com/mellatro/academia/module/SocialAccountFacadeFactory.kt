/*
 * Builds a SocialAccountFacadeImpl for a Kodein binding. Its only dependency,
 * AuthenticatedUserComm, is looked up in the binding's container each time invoke runs, so that
 * type must be bound there.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import com.mellatro.academia.usecase.impl.SocialAccountFacadeImpl

import org.kodein.di.generic.instance
import org.kodein.di.bindings.NoArgSimpleBindingKodein

object SocialAccountFacadeFactory : (NoArgSimpleBindingKodein<out Any>) -> SocialAccountFacadeImpl {

    override fun invoke(binding: NoArgSimpleBindingKodein<out Any>): SocialAccountFacadeImpl {
        val authenticatedUserComm: AuthenticatedUserComm = binding.instance()
        return SocialAccountFacadeImpl(authenticatedUserComm)
    }

}
