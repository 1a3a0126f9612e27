/*
 * Registers the use-case facade singletons on a Kodein builder. Each facade's interface type key
 * is paired with its implementation type and with a factory object named after that facade. The
 * object is itself a function of Kodein.Builder, so a Kodein.Module can take it as its init block,
 * the way UserModule takes UserBindings. Every singleton here takes scope and contextType from the
 * builder, so they all share the module's scope.
 */
package com.mellatro.academia.module

import org.kodein.di.Kodein
import org.kodein.di.TT
import org.kodein.di.bindings.Singleton

/**
 * UseCaseModuleのバインディング定義
 */
internal object UseCaseBindings : (Kodein.Builder) -> Unit {
    /**
     * Invoked with the builder of the module being assembled. The bindings only register
     * factories, so no facade is constructed here. Each facade is looked up later by its own type
     * key, so the order of these lines does not affect resolution.
     */
    override fun invoke(module: Kodein.Builder) {
        // run makes the builder the receiver, so Bind, scope and contextType resolve against it
        // without qualification.
        module.run {
            // Each line binds the interface's BindingReference to one shared instance of the
            // implementation's Reference, created lazily by that slot's factory. null keeps
            // Kodein's default reference handling, and true makes creation synchronized so
            // concurrent first lookups get the same instance. Kodein rejects a second binding of
            // the same type unless overriding is allowed, so each BindingReference may appear only
            // once.
            Bind(TT(EventFacadeBindingReference())) with Singleton(scope, contextType, TT(EventFacadeImplReference()), null, true, EventFacadeFactory)
            Bind(TT(ExternalAppFacadeBindingReference())) with Singleton(scope, contextType, TT(ExternalAppFacadeIImplReference()), null, true, ExternalAppFacadeFactory)
            Bind(TT(DeviceFacadeBindingReference())) with Singleton(scope, contextType, TT(DeviceFacadeImplReference()), null, true, DeviceFacadeFactory)
            Bind(TT(ImageFacadeBindingReference())) with Singleton(scope, contextType, TT(ImageFacadeImplReference()), null, true, ImageFacadeFactory)
            Bind(TT(NotificationFacadeBindingReference())) with Singleton(scope, contextType, TT(NotificationFacadeImplReference()), null, true, NotificationFacadeFactory)
            Bind(TT(NPTokenFacadeBindingReference())) with Singleton(scope, contextType, TT(NPTokenFacadeImplReference()), null, true, NPTokenFacadeFactory)
            Bind(TT(NPUserFacadeBindingReference())) with Singleton(scope, contextType, TT(NPUserFacadeImplReference()), null, true, NPUserFacadeFactory)
            Bind(TT(NPPickFacadeBindingReference())) with Singleton(scope, contextType, TT(NPPickFacadeImplReference()), null, true, NPPickFacadeFactory)
            Bind(TT(PushNotificationFacadeBindingReference())) with Singleton(scope, contextType, TT(PushNotificationFacadeImplReference()), null, true, PushNotificationFacadeFactory)
            Bind(TT(SocialAccountFacadeBindingReference())) with Singleton(scope, contextType, TT(SocialAccountFacadeImplReference()), null, true, SocialAccountFacadeFactory)
            Bind(TT(TrackerFacadeBindingReference())) with Singleton(scope, contextType, TT(TrackerFacadeImplReference()), null, true, TrackerFacadeFactory)
            Bind(TT(TwitterFacadeBindingReference())) with Singleton(scope, contextType, TT(TwitterFacadeImplReference()), null, true, TwitterFacadeFactory)
            Bind(TT(FacebookFacadeBindingReference())) with Singleton(scope, contextType, TT(FacebookFacadeImplReference()), null, true, FacebookFacadeFactory)
            Bind(TT(ShareFacadeBindingReference())) with Singleton(scope, contextType, TT(ShareFacadeImplReference()), null, true, ShareFacadeFactory)
            Bind(TT(UserFacadeBindingReference())) with Singleton(scope, contextType, TT(UserFacadeImplReference()), null, true, UserFacadeFactory)
            Bind(TT(VideosFacadeBindingReference())) with Singleton(scope, contextType, TT(VideosFacadeImplReference()), null, true, VideosFacadeFactory)
            Bind(TT(ProfessorsFacadeBindingReference())) with Singleton(scope, contextType, TT(ProfessorsFacadeImplReference()), null, true, ProfessorsFacadeFactory)
            Bind(TT(HomeFacadeBindingReference())) with Singleton(scope, contextType, TT(HomeFacadeImplReference()), null, true, HomeFacadeFactory)
            Bind(TT(FavoriteFacadeBindingReference())) with Singleton(scope, contextType, TT(FavoriteFacadeImplReference()), null, true, FavoriteFacadeFactory)
            // The movie and series download facades use separate type keys, so each gets its own
            // singleton and its own factory.
            Bind(TT(DownloadMovieFacadeBindingReference())) with Singleton(scope, contextType, TT(DownloadMovieFacadeImplReference()), null, true, DownloadMovieFacadeFactory)
            // To add a facade, add one line like these with three matching pieces: the interface
            // reference, the implementation reference and a factory. The factory must return the
            // implementation type, because Singleton's type parameter comes from the
            // implementation reference and the compiler checks the factory against it.
            Bind(TT(DownloadMovieSeriesFacadeBindingReference())) with Singleton(scope, contextType, TT(DownloadMovieSeriesFacadeImplReference()), null, true, DownloadMovieSeriesFacadeFactory)
        }
    }
}
