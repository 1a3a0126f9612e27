/*
 * Produces a DownloadMovieSeriesFacadeImpl from one DatabaseClient that the receiver's direct
 * container resolves; the type comes from its own TypeReference subclass.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.DownloadMovieSeriesFacadeImpl
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * Stateless, so this one object can serve any number of bindings.
 */
object DownloadMovieSeriesFacadeFactory : (NoArgSimpleBindingKodein<*>) -> DownloadMovieSeriesFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): DownloadMovieSeriesFacadeImpl {
        // The null tag asks for the untagged DatabaseClient.
        val databaseClient = receiver.dkodein.Instance(TT(DownloadMovieSeriesDatabaseClientRef()), null)
        return DownloadMovieSeriesFacadeImpl(databaseClient)
    }
}
