/*
 * Builds HomeFacadeImpl for a Kodein no-arg binding by resolving a HomeComm and an
 * AcademiaUserManager from the receiver's direct container.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.HomeComm
import com.mellatro.academia.usecase.impl.HomeFacadeImpl

import org.kodein.di.TT
import org.kodein.di.TypeReference
import org.kodein.di.bindings.NoArgSimpleBindingKodein

class HomeCommReference : TypeReference<HomeComm>()

internal object HomeFacadeFactory : (NoArgSimpleBindingKodein<Any>) -> HomeFacadeImpl {
    override fun invoke(receiver: NoArgSimpleBindingKodein<Any>): HomeFacadeImpl {
        // UserManagerReference is declared in UserFacadeFactory.kt and shared across this package.
        // Both lookups use the untagged binding.
        return HomeFacadeImpl(
                receiver.dkodein.Instance( TT(HomeCommReference()), null ),
                receiver.dkodein.Instance( TT(UserManagerReference()), null )
        )
    }
}
