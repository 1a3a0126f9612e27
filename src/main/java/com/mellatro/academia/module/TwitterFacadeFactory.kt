/*
 * Builds a TwitterFacadeImpl for a Kodein binding. It takes no dependencies from the container.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.TwitterFacadeImpl

import org.kodein.di.bindings.NoArgSimpleBindingKodein

object TwitterFacadeFactory : (NoArgSimpleBindingKodein<out Any>) -> TwitterFacadeImpl {

    override fun invoke(binding: NoArgSimpleBindingKodein<out Any>): TwitterFacadeImpl {
        return TwitterFacadeImpl()
    }

}
