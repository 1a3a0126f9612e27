/*
 * Registers the download-side singletons in a Kodein module named "ExoModule", so each type
 * resolves to one shared instance per container. DownloadDirectory and AcExoDatabaseProvider sit
 * at the base and need only a Context. DownloadCache and AcExoDownloadManager both take those two
 * instances, and the manager also takes the cache. The tracker takes the manager, while the
 * monitor uses none of the types bound here. Context, KVSClient, CryptClient, HttpClient,
 * UserAgent, RxBus and the facades must be bound by another module imported into the same Kodein,
 * or resolution fails when the dependent singleton is first built.
 */
package com.mellatro.academia.module

import android.content.Context
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.io.http.client.HttpClient
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.exo.AcExoDatabaseProvider
import com.mellatro.academia.util.exo.AcExoDownloadManager
import com.mellatro.academia.util.exo.AcExoDownloadMonitor
import com.mellatro.academia.util.exo.AcExoDownloadTracker
import com.mellatro.academia.util.exo.DownloadCache
import com.mellatro.academia.util.exo.DownloadDirectory
import com.mellatro.academia.util.exo.impl.AcExoDatabaseProviderImpl
import com.mellatro.academia.util.exo.impl.AcExoDownloadMonitorImpl
import com.mellatro.academia.util.exo.impl.AcExoDownloadTrackerImpl
import com.mellatro.academia.util.exo.impl.DownloadCacheImpl
import com.mellatro.academia.util.exo.impl.DownloadDirectoryImpl
import com.mellatro.academia.util.exo.impl.DownloadManagerImpl
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.user.AcademiaUserManager
import com.mellatro.academia.util.video.VideoDecryptionParamMap
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

object ExoModule {

    /**
     * Bindings are looked up lazily on first retrieval, so the order of the bind blocks below does
     * not have to follow the dependency order.
     */
    fun provide(): Kodein.Module = Kodein.Module("ExoModule") {
        // One directory instance is shared by the cache and the manager, so both see the same
        // storage location.
        bind<DownloadDirectory>() with singleton {
            val context: Context = instance()
            DownloadDirectoryImpl(context)
        }

        bind<AcExoDatabaseProvider>() with singleton {
            val context: Context = instance()
            AcExoDatabaseProviderImpl(context)
        }

        // Two of the six arguments are singletons from this module, and the rest resolve from the
        // wider container.
        bind<DownloadCache>() with singleton {
            val downloadDirectory: DownloadDirectory = instance()
            val kvsClient: KVSClient = instance()
            val userManager: AcademiaUserManager = instance()
            val context: Context = instance()
            val databaseProvider: AcExoDatabaseProvider = instance()
            val cryptClient: CryptClient = instance()
            DownloadCacheImpl(
                downloadDirectory, kvsClient, userManager, context, databaseProvider, cryptClient
            )
        }

        // The manager receives the same cache singleton, so whatever the manager downloads goes
        // through that one cache.
        bind<AcExoDownloadManager>() with singleton {
            val context: Context = instance()
            val downloadCache: DownloadCache = instance()
            val downloadDirectory: DownloadDirectory = instance()
            val userAgent: UserAgent = instance()
            val databaseProvider: AcExoDatabaseProvider = instance()
            val httpClient: HttpClient = instance()
            DownloadManagerImpl(
                context, downloadCache, downloadDirectory, userAgent, databaseProvider, httpClient
            )
        }

        // Retrieving the tracker first builds the whole chain: directory, database provider,
        // cache, then manager, each once.
        bind<AcExoDownloadTracker>() with singleton {
            val context: Context = instance()
            val rxBus: RxBus = instance()
            val imageFacade: ImageFacade = instance()
            val kvsClient: KVSClient = instance()
            val userAgent: UserAgent = instance()
            val httpClient: HttpClient = instance()
            val downloadManager: AcExoDownloadManager = instance()
            val videoDecryptionParamMap: VideoDecryptionParamMap = instance()
            AcExoDownloadTrackerImpl(
                context, rxBus, imageFacade, kvsClient, userAgent, httpClient, downloadManager, videoDecryptionParamMap
            )
        }

        // This binding depends on nothing declared in this module, so it can be built without
        // creating the cache or manager.
        bind<AcExoDownloadMonitor>() with singleton {
            val rxBus: RxBus = instance()
            val kvsClient: KVSClient = instance()
            val imageFacade: ImageFacade = instance()
            val downloadMovieFacade: DownloadMovieFacade = instance()
            val downloadMovieSeriesFacade: DownloadMovieSeriesFacade = instance()
            AcExoDownloadMonitorImpl(
                rxBus, kvsClient, imageFacade, downloadMovieFacade, downloadMovieSeriesFacade
            )
        }
    }
}
