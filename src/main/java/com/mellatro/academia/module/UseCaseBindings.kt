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
            // Each line binds the type in UseCaseBindTypeN to one shared UseCaseSingletonTypeN,
            // created lazily by UseCaseFactoryN. null keeps Kodein's default reference handling,
            // and true makes creation synchronized so concurrent first lookups get the same
            // instance. Kodein rejects a second binding of the same type unless overriding is
            // allowed, so each UseCaseBindType may appear only once.
            Bind(TT(UseCaseBindType1())) with Singleton(scope, contextType, TT(UseCaseSingletonType1()), null, true, UseCaseFactory1)
            Bind(TT(UseCaseBindType2())) with Singleton(scope, contextType, TT(UseCaseSingletonType2()), null, true, UseCaseFactory2)
            Bind(TT(UseCaseBindType3())) with Singleton(scope, contextType, TT(UseCaseSingletonType3()), null, true, UseCaseFactory3)
            Bind(TT(UseCaseBindType4())) with Singleton(scope, contextType, TT(UseCaseSingletonType4()), null, true, UseCaseFactory4)
            Bind(TT(UseCaseBindType5())) with Singleton(scope, contextType, TT(UseCaseSingletonType5()), null, true, UseCaseFactory5)
            Bind(TT(UseCaseBindType6())) with Singleton(scope, contextType, TT(UseCaseSingletonType6()), null, true, UseCaseFactory6)
            Bind(TT(UseCaseBindType7())) with Singleton(scope, contextType, TT(UseCaseSingletonType7()), null, true, UseCaseFactory7)
            Bind(TT(UseCaseBindType8())) with Singleton(scope, contextType, TT(UseCaseSingletonType8()), null, true, UseCaseFactory8)
            Bind(TT(UseCaseBindType9())) with Singleton(scope, contextType, TT(UseCaseSingletonType9()), null, true, UseCaseFactory9)
            Bind(TT(UseCaseBindType10())) with Singleton(scope, contextType, TT(UseCaseSingletonType10()), null, true, UseCaseFactory10)
            Bind(TT(UseCaseBindType11())) with Singleton(scope, contextType, TT(UseCaseSingletonType11()), null, true, UseCaseFactory11)
            Bind(TT(UseCaseBindType12())) with Singleton(scope, contextType, TT(UseCaseSingletonType12()), null, true, UseCaseFactory12)
            Bind(TT(UseCaseBindType13())) with Singleton(scope, contextType, TT(UseCaseSingletonType13()), null, true, UseCaseFactory13)
            Bind(TT(UseCaseBindType14())) with Singleton(scope, contextType, TT(UseCaseSingletonType14()), null, true, UseCaseFactory14)
            Bind(TT(UseCaseBindType15())) with Singleton(scope, contextType, TT(UseCaseSingletonType15()), null, true, UseCaseFactory15)
            Bind(TT(UseCaseBindType16())) with Singleton(scope, contextType, TT(UseCaseSingletonType16()), null, true, UseCaseFactory16)
            Bind(TT(UseCaseBindType17())) with Singleton(scope, contextType, TT(UseCaseSingletonType17()), null, true, UseCaseFactory17)
            Bind(TT(UseCaseBindType18())) with Singleton(scope, contextType, TT(UseCaseSingletonType18()), null, true, UseCaseFactory18)
            Bind(TT(UseCaseBindType19())) with Singleton(scope, contextType, TT(UseCaseSingletonType19()), null, true, UseCaseFactory19)
            Bind(TT(UseCaseBindType20())) with Singleton(scope, contextType, TT(UseCaseSingletonType20()), null, true, UseCaseFactory20)
            Bind(TT(UseCaseBindType21())) with Singleton(scope, contextType, TT(UseCaseSingletonType21()), null, true, UseCaseFactory21)
        }
    }
}
