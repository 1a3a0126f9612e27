package com.mellatro.academia.module

import org.kodein.di.Kodein
import org.kodein.di.TT
import org.kodein.di.bindings.Singleton

/**
 * UseCaseModuleのバインディング定義
 */
internal object UseCaseBindings : (Kodein.Builder) -> Unit {
    /**
     * Called with the module builder; every binding below is registered into that builder each
     * time it runs.
     */
    override fun invoke(module: Kodein.Builder) {
        module.run {
            // Each line binds the type in UseCaseModuleBindN to one shared UseCaseModuleSingletonN,
            // created lazily by that slot's factory. null keeps Kodein's default reference handling,
            // and true makes creation synchronized so concurrent first lookups get the same
            // instance. Kodein rejects a second binding of the same type unless overriding is
            // allowed, so each UseCaseModuleBind may appear only once.
            Bind(TT(UseCaseModuleBind1())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton1()), null, true, UseCaseModuleFactory1)
            Bind(TT(UseCaseModuleBind2())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton2()), null, true, ExternalAppFacadeFactory)
            Bind(TT(UseCaseModuleBind3())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton3()), null, true, DeviceFacadeFactory)
            Bind(TT(UseCaseModuleBind4())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton4()), null, true, ImageFacadeFactory)
            Bind(TT(UseCaseModuleBind5())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton5()), null, true, NotificationFacadeFactory)
            Bind(TT(UseCaseModuleBind6())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton6()), null, true, NPTokenFacadeFactory)
            Bind(TT(UseCaseModuleBind7())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton7()), null, true, NPUserFacadeFactory)
            Bind(TT(UseCaseModuleBind8())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton8()), null, true, NPPickFacadeFactory)
            Bind(TT(UseCaseModuleBind9())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton9()), null, true, PushNotificationFacadeFactory)
            Bind(TT(UseCaseModuleBind10())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton10()), null, true, UseCaseModuleFactory10)
            Bind(TT(UseCaseModuleBind11())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton11()), null, true, UseCaseModuleFactory11)
            Bind(TT(UseCaseModuleBind12())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton12()), null, true, UseCaseModuleFactory12)
            Bind(TT(UseCaseModuleBind13())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton13()), null, true, FacebookFacadeFactory)
            Bind(TT(UseCaseModuleBind14())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton14()), null, true, ShareFacadeFactory)
            Bind(TT(UseCaseModuleBind15())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton15()), null, true, UserFacadeFactory)
            Bind(TT(UseCaseModuleBind16())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton16()), null, true, VideosFacadeFactory)
            Bind(TT(UseCaseModuleBind17())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton17()), null, true, ProfessorsFacadeFactory)
            Bind(TT(UseCaseModuleBind18())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton18()), null, true, HomeFacadeFactory)
            Bind(TT(UseCaseModuleBind19())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton19()), null, true, FavoriteFacadeFactory)
            Bind(TT(UseCaseModuleBind20())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton20()), null, true, DownloadMovieFacadeFactory)
            Bind(TT(UseCaseModuleBind21())) with Singleton(scope, contextType, TT(UseCaseModuleSingleton21()), null, true, DownloadMovieSeriesFacadeFactory)
        }
    }
}
