/*
 * Declares a TypeReference subclass for each of UserFacadeImpl's dependencies, plus a factory that
 * resolves all twelve from the Kodein container and passes them positionally to its constructor.
 * Some of these references are reused elsewhere in the package: HomeFacadeFactory and
 * ProfessorsFacadeFactory use UserManagerReference, and VideosFacadeFactory uses
 * AuthenticatedUserCommReference. Each argument is a separate lookup, so if any one type lacks a
 * binding, the facade cannot be built.
 */
package com.mellatro.academia.module

import android.content.Context

import com.mellatro.academia.io.http.client.AcademiaCookieHandler
import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import com.mellatro.academia.io.http.comm.UsersComm
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import com.mellatro.academia.usecase.impl.UserFacadeImpl
import com.mellatro.academia.util.exo.AcExoDatabaseProvider
import com.mellatro.academia.util.exo.AcExoDownloadManager
import com.mellatro.academia.util.exo.DownloadCache
import com.mellatro.academia.util.exo.DownloadDirectory
import com.mellatro.academia.util.user.AcademiaUserManager

import org.kodein.di.TT
import org.kodein.di.TypeReference
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * The Android Context is resolved like any other binding, so the container must hold one for this
 * factory to work.
 */
class ContextReference : TypeReference<Context>()

class UsersCommReference : TypeReference<UsersComm>()

class AuthenticatedUserCommReference : TypeReference<AuthenticatedUserComm>()

/**
 * HomeFacadeFactory and ProfessorsFacadeFactory also use this reference, so renaming or removing
 * it affects them too.
 */
class UserManagerReference : TypeReference<AcademiaUserManager>()

class DownloadDirectoryReference : TypeReference<DownloadDirectory>()

class AcExoDatabaseProviderReference : TypeReference<AcExoDatabaseProvider>()

class KVSClientReference : TypeReference<KVSClient>()

/**
 * The two download facades are container bindings as well, so UserFacadeImpl depends on other
 * facades being bound.
 */
class DownloadMovieFacadeReference : TypeReference<DownloadMovieFacade>()

class DownloadMovieSeriesFacadeReference : TypeReference<DownloadMovieSeriesFacade>()

class AcExoDownloadManagerReference : TypeReference<AcExoDownloadManager>()

class DownloadCacheReference : TypeReference<DownloadCache>()

class AcademiaCookieHandlerReference : TypeReference<AcademiaCookieHandler>()

internal object UserFacadeFactory : (NoArgSimpleBindingKodein<Any>) -> UserFacadeImpl {
    override fun invoke(receiver: NoArgSimpleBindingKodein<Any>): UserFacadeImpl {
        // Arguments must stay in UserFacadeImpl's constructor order. Each lookup passes a null
        // tag, which selects the untagged binding of that type.
        return UserFacadeImpl(
                receiver.dkodein.Instance(TT(ContextReference()), null),
                receiver.dkodein.Instance(TT(UsersCommReference()), null),
                receiver.dkodein.Instance(TT(AuthenticatedUserCommReference()), null),
                receiver.dkodein.Instance(TT(UserManagerReference()), null),
                receiver.dkodein.Instance(TT(DownloadDirectoryReference()), null),
                receiver.dkodein.Instance(TT(AcExoDatabaseProviderReference()), null),
                receiver.dkodein.Instance(TT(KVSClientReference()), null),
                receiver.dkodein.Instance(TT(DownloadMovieFacadeReference()), null),
                receiver.dkodein.Instance(TT(DownloadMovieSeriesFacadeReference()), null),
                receiver.dkodein.Instance(TT(AcExoDownloadManagerReference()), null),
                receiver.dkodein.Instance(TT(DownloadCacheReference()), null),
                receiver.dkodein.Instance(TT(AcademiaCookieHandlerReference()), null)
        )

    }
}
