/*
 * Registers one Kodein binding per HTTP comm interface, each mapping the interface to an
 * implementation built around an injected API client. When a consumer asks its container for a
 * comm interface, the singleton block runs on that first request, resolves the client from the
 * same container and builds the implementation. Later requests get that same instance. The module
 * keeps no state of its own.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.client.MellaTroApiClient
import com.mellatro.academia.io.http.comm.AcademiaTokenComm
import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import com.mellatro.academia.io.http.comm.EventsComm
import com.mellatro.academia.io.http.comm.FavoriteComm
import com.mellatro.academia.io.http.comm.HomeComm
import com.mellatro.academia.io.http.comm.NPAcademiaComm
import com.mellatro.academia.io.http.comm.NPUsersComm
import com.mellatro.academia.io.http.comm.ProfessorsComm
import com.mellatro.academia.io.http.comm.PushNotificationComm
import com.mellatro.academia.io.http.comm.UsersComm
import com.mellatro.academia.io.http.comm.VideosComm
import com.mellatro.academia.io.http.comm.impl.AcademiaTokenCommImpl
import com.mellatro.academia.io.http.comm.impl.AuthenticatedUserCommImpl
import com.mellatro.academia.io.http.comm.impl.EventsCommImpl
import com.mellatro.academia.io.http.comm.impl.FavoriteCommImpl
import com.mellatro.academia.io.http.comm.impl.HomeCommImpl
import com.mellatro.academia.io.http.comm.impl.NPAcademiaCommImpl
import com.mellatro.academia.io.http.comm.impl.NPUsersCommImpl
import com.mellatro.academia.io.http.comm.impl.ProfessorCommImpl
import com.mellatro.academia.io.http.comm.impl.PushNotificationCommImpl
import com.mellatro.academia.io.http.comm.impl.UsersCommImpl
import com.mellatro.academia.io.http.comm.impl.VideosCommImpl
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

/**
 * Kodein rejects a second binding of the same type in one container unless overriding is allowed,
 * so a module that also binds any of these interfaces cannot be imported next to this one without
 * enabling it.
 */
object CommModule {

    /**
     * Each call builds a new module value. The container that imports it must also bind
     * MellaTroApiClient and AcademiaPicksApiClient, because instance() resolves only when a
     * binding is first retrieved, and a missing client fails at that point.
     */
    fun provide() = Kodein.Module("CommModule") {

        // The singleton lambda runs lazily, once per container, on first retrieval, and the client
        // it resolves stays captured in that instance for the container's lifetime.
        bind<AcademiaTokenComm>() with singleton {
            // The token comm, NPAcademiaComm and NPUsersComm go through MellaTroApiClient. Every
            // other binding here uses AcademiaPicksApiClient, so swapping a client redirects that
            // comm's requests.
            AcademiaTokenCommImpl(client = instance<MellaTroApiClient>())
        }

        bind<AuthenticatedUserComm>() with singleton {
            AuthenticatedUserCommImpl(client = instance<AcademiaPicksApiClient>())
        }

        bind<EventsComm>() with singleton {
            EventsCommImpl(client = instance<AcademiaPicksApiClient>())
        }

        bind<NPAcademiaComm>() with singleton {
            NPAcademiaCommImpl(client = instance<MellaTroApiClient>())
        }

        bind<NPUsersComm>() with singleton {
            NPUsersCommImpl(client = instance<MellaTroApiClient>())
        }

        bind<PushNotificationComm>() with singleton {
            PushNotificationCommImpl(client = instance<AcademiaPicksApiClient>())
        }

        bind<UsersComm>() with singleton {
            UsersCommImpl(client = instance<AcademiaPicksApiClient>())
        }

        bind<VideosComm>() with singleton {
            VideosCommImpl(client = instance<AcademiaPicksApiClient>())
        }

        bind<ProfessorsComm>() with singleton {
            ProfessorCommImpl(client = instance<AcademiaPicksApiClient>())
        }

        bind<HomeComm>() with singleton {
            HomeCommImpl(client = instance<AcademiaPicksApiClient>())
        }

        // As singletons, each implementation is shared by every dependent of one container, so any
        // mutable state it keeps is seen by all of them.
        bind<FavoriteComm>() with singleton {
            FavoriteCommImpl(client = instance<AcademiaPicksApiClient>())
        }

    }
}
