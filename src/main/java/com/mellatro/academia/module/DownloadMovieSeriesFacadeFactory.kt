package com.mellatro.academia.module

import com.mellatro.academia.io.persistence.database.DatabaseClient
import com.mellatro.academia.usecase.impl.DownloadMovieSeriesFacadeImpl
import org.kodein.di.DKodeinAware
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * Invoked by Kodein with the binding receiver, and each call constructs a new
 * DownloadMovieSeriesFacadeImpl.
 */
object DownloadMovieSeriesFacadeFactory : (NoArgSimpleBindingKodein<*>) -> DownloadMovieSeriesFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): DownloadMovieSeriesFacadeImpl {
        // Throws ClassCastException if the receiver is not DKodeinAware; the null tag asks for the
        // untagged DatabaseClient.
        val databaseClient = (receiver as DKodeinAware).dkodein.Instance(TT(DownloadMovieSeriesDatabaseClientRef()), null) as DatabaseClient
        return DownloadMovieSeriesFacadeImpl(databaseClient)
    }
}
