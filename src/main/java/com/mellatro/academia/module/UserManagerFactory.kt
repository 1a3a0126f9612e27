/*
 * Builds the AcademiaUserManagerImpl for the singleton bound in UserBindings. It pulls a Context,
 * JsonParser, KVSClient and CryptClient from the container through the UserInstance type tokens.
 * It then passes them to the constructor in that order.
 */
package com.mellatro.academia.module

import android.content.Context
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.user.impl.AcademiaUserManagerImpl
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * 依存を取得してAcademiaUserManagerImplを生成する
 */
internal object UserManagerFactory : (NoArgSimpleBindingKodein<*>) -> AcademiaUserManagerImpl {
    override fun invoke(kodein: NoArgSimpleBindingKodein<*>): AcademiaUserManagerImpl {
        // Kodein throws when a type has no binding. So the first retrieval of the user manager
        // fails if any of these four types is unbound in the container.
        val context: Context = kodein.dkodein.Instance(TT(UserInstanceContext()))
        val jsonParser: JsonParser = kodein.dkodein.Instance(TT(UserInstanceJsonParser()))
        val kvs: KVSClient = kodein.dkodein.Instance(TT(UserInstanceKvs()))
        val crypt: CryptClient = kodein.dkodein.Instance(TT(UserInstanceCrypt()))

        return AcademiaUserManagerImpl(context, jsonParser, kvs, crypt)
    }
}
