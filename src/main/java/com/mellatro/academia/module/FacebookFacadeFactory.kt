/*
 * Supplies a Kodein no-arg binding function that builds FacebookFacadeImpl without resolving any
 * dependencies from the container.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.FacebookFacadeImpl

import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object FacebookFacadeFactory : (NoArgSimpleBindingKodein<Any>) -> FacebookFacadeImpl {
    /**
     * Each call returns a fresh instance.
     */
    override fun invoke(receiver: NoArgSimpleBindingKodein<Any>): FacebookFacadeImpl =
            FacebookFacadeImpl()
}
