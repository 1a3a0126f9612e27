/*
 * Each provide() call returns a new Kodein module named UserModule, initialised by UserBindings.
 */
package com.mellatro.academia.module

import org.kodein.di.Kodein

/**
 * User関連のモジュール
 */
object UserModule {
    fun provide() = Kodein.Module(
        "UserModule",
        init = UserBindings
    )
}
