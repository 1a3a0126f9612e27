/*
 * Defines a Kodein module that maps each facade interface to one lazily built implementation. A
 * binding's lambda runs only when that facade is first retrieved from a container that imports the
 * module, and instance() then resolves each constructor argument by its parameter type from that
 * same container. Because lookups happen at retrieval time, the order of the bind lines does not
 * matter, but every type a constructor asks for must be bound somewhere in the container.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.DeviceFacade
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.usecase.ExternalAppFacade
import com.mellatro.academia.usecase.FacebookFacade
import com.mellatro.academia.usecase.FavoriteFacade
import com.mellatro.academia.usecase.HomeFacade
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.usecase.NPPickFacade
import com.mellatro.academia.usecase.NPTokenFacade
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.NotificationFacade
import com.mellatro.academia.usecase.ProfessorsFacade
import com.mellatro.academia.usecase.PushNotificationFacade
import com.mellatro.academia.usecase.ShareFacade
import com.mellatro.academia.usecase.SocialAccountFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.usecase.TwitterFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.usecase.impl.DeviceFacadeImpl
import com.mellatro.academia.usecase.impl.DownloadMovieFacadeImpl
import com.mellatro.academia.usecase.impl.DownloadMovieSeriesFacadeImpl
import com.mellatro.academia.usecase.impl.EventFacadeImpl
import com.mellatro.academia.usecase.impl.ExternalAppFacadeIImpl
import com.mellatro.academia.usecase.impl.FacebookFacadeImpl
import com.mellatro.academia.usecase.impl.FavoriteFacadeImpl
import com.mellatro.academia.usecase.impl.HomeFacadeImpl
import com.mellatro.academia.usecase.impl.ImageFacadeImpl
import com.mellatro.academia.usecase.impl.NPPickFacadeImpl
import com.mellatro.academia.usecase.impl.NPTokenFacadeImpl
import com.mellatro.academia.usecase.impl.NPUserFacadeImpl
import com.mellatro.academia.usecase.impl.NotificationFacadeImpl
import com.mellatro.academia.usecase.impl.ProfessorsFacadeImpl
import com.mellatro.academia.usecase.impl.PushNotificationFacadeImpl
import com.mellatro.academia.usecase.impl.ShareFacadeImpl
import com.mellatro.academia.usecase.impl.SocialAccountFacadeImpl
import com.mellatro.academia.usecase.impl.TrackerFacadeImpl
import com.mellatro.academia.usecase.impl.TwitterFacadeImpl
import com.mellatro.academia.usecase.impl.UserFacadeImpl
import com.mellatro.academia.usecase.impl.VideosFacadeImpl

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

/**
 * Holds no state; provide() builds a new Module object on each call, so the same definitions can
 * be imported into more than one container.
 */
object UseCaseModule {

    /**
     * If another imported module binds one of these interfaces again, Kodein fails when the
     * container is built unless overriding is allowed.
     */
    fun provide() = Kodein.Module("UseCaseModule") {

        // singleton keeps the first instance it creates for each container, so every consumer of
        // EventFacade shares one object and any state that object keeps.
        bind<EventFacade>() with singleton { EventFacadeImpl(instance()) }
        // A binding with no instance() call, like this one, needs nothing else from the container.
        bind<ExternalAppFacade>() with singleton { ExternalAppFacadeIImpl() }
        bind<DeviceFacade>() with singleton { DeviceFacadeImpl(instance()) }
        bind<ImageFacade>() with singleton { ImageFacadeImpl() }
        bind<NotificationFacade>() with singleton { NotificationFacadeImpl(instance()) }
        bind<NPTokenFacade>() with singleton { NPTokenFacadeImpl(instance(), instance()) }
        // The six lookups are resolved by the declared type of each parameter, so two parameters
        // of the same type get the same binding.
        bind<NPUserFacade>() with singleton { NPUserFacadeImpl(instance(), instance(), instance(), instance(), instance(), instance()) }
        bind<NPPickFacade>() with singleton { NPPickFacadeImpl() }
        bind<PushNotificationFacade>() with singleton { PushNotificationFacadeImpl(instance(), instance(), instance(), instance()) }
        bind<SocialAccountFacade>() with singleton { SocialAccountFacadeImpl(instance()) }
        bind<TrackerFacade>() with singleton { TrackerFacadeImpl(instance(), instance()) }
        bind<TwitterFacade>() with singleton { TwitterFacadeImpl() }
        bind<FacebookFacade>() with singleton { FacebookFacadeImpl() }
        bind<ShareFacade>() with singleton { ShareFacadeImpl(instance()) }
        // The first retrieval of this facade also builds every singleton among its twelve
        // dependencies that does not exist yet. If any parameter type has no binding, the failure
        // shows up at that retrieval, not when the module is declared.
        bind<UserFacade>() with singleton { UserFacadeImpl(instance(), instance(), instance(), instance(), instance(), instance(), instance(), instance(), instance(), instance(), instance(), instance()) }
        bind<VideosFacade>() with singleton { VideosFacadeImpl(instance(), instance()) }
        bind<ProfessorsFacade>() with singleton { ProfessorsFacadeImpl(instance(), instance()) }
        bind<HomeFacade>() with singleton { HomeFacadeImpl(instance(), instance()) }
        bind<FavoriteFacade>() with singleton { FavoriteFacadeImpl(instance(), instance()) }
        // If a lookup leads, directly or through other facades, back to the facade being built,
        // Kodein reports a dependency loop at retrieval and does not build the object.
        bind<DownloadMovieFacade>() with singleton { DownloadMovieFacadeImpl(instance()) }
        // There is one lookup per constructor parameter. If a parameter is added to the
        // constructor, another instance() and a matching binding are needed.
        bind<DownloadMovieSeriesFacade>() with singleton { DownloadMovieSeriesFacadeImpl(instance()) }

    }

}
