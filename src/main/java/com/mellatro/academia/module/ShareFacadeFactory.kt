/*
 * Builds ShareFacadeImpl for a Kodein no-arg binding. Its only dependency is a TwitterFacade,
 * resolved from the container.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.TwitterFacade
import com.mellatro.academia.usecase.impl.ShareFacadeImpl

import org.kodein.di.TT
import org.kodein.di.TypeReference
import org.kodein.di.bindings.NoArgSimpleBindingKodein

class TwitterFacadeReference : TypeReference<TwitterFacade>()

internal object ShareFacadeFactory : (NoArgSimpleBindingKodein<Any>) -> ShareFacadeImpl {
    override fun invoke(receiver: NoArgSimpleBindingKodein<Any>): ShareFacadeImpl {
        // The dependency is another facade rather than a comm, so TwitterFacade must itself have
        // an untagged binding.
        return ShareFacadeImpl(
                receiver.dkodein.Instance(TT(TwitterFacadeReference()), null)
        )
    }
}
