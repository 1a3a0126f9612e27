/*
 * Registers shared singletons in a Kodein module for the database, key-value storage, encryption,
 * device info, the HTTP user agent and URI parameters. Each is built on first request and then
 * reused. Dependencies are looked up by type, so the single key-value client backs both encryption
 * and device info, and device info feeds the user agent. Context, RxBus, the facades and
 * AcademiaUserManager are not bound here, so the container must supply them before these
 * singletons are first resolved.
 */
package com.mellatro.academia.module

import android.content.Context
import com.mellatro.academia.extension.UriParams
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.io.http.impl.UserAgentImpl
import com.mellatro.academia.io.persistence.database.DatabaseClient
import com.mellatro.academia.io.persistence.database.impl.DatabaseClientImpl
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.io.persistence.kvs.client.impl.KVSClientImpl
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.usecase.ProfessorsFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.crypt.impl.CryptClientImpl
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.device.impl.DeviceInfoImpl
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.user.AcademiaUserManager
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

object FoundationModule {

    fun provide() = Kodein.Module(name = "FoundationModule") {
        // A bare instance() takes its requested type from the constructor parameter it fills.
        bind<DatabaseClient>() with singleton { DatabaseClientImpl(instance()) }
        bind<KVSClient>() with singleton { KVSClientImpl(instance()) }
        bind<CryptClient>() with singleton { CryptClientImpl(instance(), instance<KVSClient>()) }
        bind<DeviceInfo>() with singleton {
            DeviceInfoImpl(instance<Context>(), instance<KVSClient>())
        }
        bind<UserAgent>() with singleton { UserAgentImpl(instance<DeviceInfo>()) }
        // Because this is a singleton, the dependencies it receives are fixed at first resolution
        // and reused for the container's lifetime.
        bind<UriParams>() with singleton {
            UriParams(
                    instance<RxBus>(),
                    instance<EventFacade>(),
                    instance<VideosFacade>(),
                    instance<ProfessorsFacade>(),
                    instance<UserFacade>(),
                    instance<AcademiaUserManager>()
            )
        }
    }

}
