/*
 * Builds VideosFacadeImpl for a Kodein no-arg binding from a VideosComm and an
 * AuthenticatedUserComm, both resolved from the receiver's direct container.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.VideosComm
import com.mellatro.academia.usecase.impl.VideosFacadeImpl

import org.kodein.di.TT
import org.kodein.di.TypeReference
import org.kodein.di.bindings.NoArgSimpleBindingKodein

class VideosCommReference : TypeReference<VideosComm>()

internal object VideosFacadeFactory : (NoArgSimpleBindingKodein<Any>) -> VideosFacadeImpl {
    override fun invoke(receiver: NoArgSimpleBindingKodein<Any>): VideosFacadeImpl {
        // AuthenticatedUserCommReference is declared in UserFacadeFactory.kt, so this factory and
        // UserFacadeFactory share the same untagged binding.
        return VideosFacadeImpl(
                receiver.dkodein.Instance(TT(VideosCommReference()), null),
                receiver.dkodein.Instance(TT(AuthenticatedUserCommReference()), null)
        )
    }
}
