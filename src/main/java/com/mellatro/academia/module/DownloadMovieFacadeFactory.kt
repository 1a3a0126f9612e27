/*
 * Creates a DownloadMovieFacadeImpl by resolving a DatabaseClient from the receiver's direct
 * container and passing it to the constructor.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.DownloadMovieFacadeImpl
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * A stateless object whose function type lets it act as a binding block.
 */
object DownloadMovieFacadeFactory : (NoArgSimpleBindingKodein<*>) -> DownloadMovieFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): DownloadMovieFacadeImpl {
        // A null tag selects the untagged DatabaseClient binding.
        val databaseClient = receiver.dkodein.Instance(TT(DownloadMovieDatabaseClientRef()), null)

        return DownloadMovieFacadeImpl(databaseClient)
    }
}
