package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.NPAcademiaComm
import com.mellatro.academia.io.http.comm.NPUsersComm
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.usecase.impl.NPUserFacadeImpl
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.user.AcademiaUserManager
import org.kodein.di.DKodeinAware
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * Six lookups run in constructor-argument order. The first missing or mistyped binding throws, and
 * the facade is never built.
 */
object NPUserFacadeFactory : (NoArgSimpleBindingKodein<*>) -> NPUserFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): NPUserFacadeImpl {
        // Every lookup here casts the receiver to DKodeinAware and passes a null tag, so only
        // untagged bindings match.
        val npAcademiaComm = (receiver as DKodeinAware).dkodein.Instance(TT(NPUserNPAcademiaCommRef()), null) as NPAcademiaComm
        val npUsersComm = (receiver as DKodeinAware).dkodein.Instance(TT(NPUserNPUsersCommRef()), null) as NPUsersComm
        // Resolves the same untagged AcademiaUserManager binding that the NPToken factory uses.
        val academiaUserManager = (receiver as DKodeinAware).dkodein.Instance(TT(NPUserAcademiaUserManagerRef()), null) as AcademiaUserManager
        val rxBus = (receiver as DKodeinAware).dkodein.Instance(TT(NPUserRxBusRef()), null) as RxBus
        val kvsClient = (receiver as DKodeinAware).dkodein.Instance(TT(NPUserKVSClientRef()), null) as KVSClient
        val cryptClient = (receiver as DKodeinAware).dkodein.Instance(TT(NPUserCryptClientRef()), null) as CryptClient

        return NPUserFacadeImpl(npAcademiaComm, npUsersComm, academiaUserManager, rxBus, kvsClient, cryptClient)
    }
}
