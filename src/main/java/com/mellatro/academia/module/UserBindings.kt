/*
 * Binds the AcademiaUserManager type key to one lazily built, synchronized AcademiaUserManagerImpl
 * singleton created by UserManagerFactory. UserModule passes this object as its init block.
 */
package com.mellatro.academia.module

import org.kodein.di.Kodein
import org.kodein.di.TT
import org.kodein.di.bindings.Singleton

/**
 * UserModuleのバインディング定義
 */
internal object UserBindings : (Kodein.Builder) -> Unit {
    override fun invoke(module: Kodein.Builder) {
        module.run {
            Bind(TT(AcademiaUserManagerBindingReference())) with Singleton(scope, contextType, TT(AcademiaUserManagerImplReference()), null, true, UserManagerFactory)
        }
    }
}
