/*
 * Builds an NPUserFacadeImpl from six dependencies, each fetched from the receiver's direct
 * container through its own TypeReference subclass. Each lookup runs in turn before the
 * constructor is called, and if any required binding is missing the lookup throws and no facade is
 * created.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.NPUserFacadeImpl
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

object NPUserFacadeFactory : (NoArgSimpleBindingKodein<*>) -> NPUserFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): NPUserFacadeImpl {
        // Every lookup here passes a null tag, so only untagged bindings match.
        val npAcademiaComm = receiver.dkodein.Instance(TT(NPUserNPAcademiaCommRef()), null)
        val npUsersComm = receiver.dkodein.Instance(TT(NPUserNPUsersCommRef()), null)
        val academiaUserManager = receiver.dkodein.Instance(TT(NPUserAcademiaUserManagerRef()), null)
        val rxBus = receiver.dkodein.Instance(TT(NPUserRxBusRef()), null)
        val kvsClient = receiver.dkodein.Instance(TT(NPUserKVSClientRef()), null)
        val cryptClient = receiver.dkodein.Instance(TT(NPUserCryptClientRef()), null)

        // Each value is typed by its TypeReference, so passing one in the wrong position would
        // fail to compile.
        return NPUserFacadeImpl(npAcademiaComm, npUsersComm, academiaUserManager, rxBus, kvsClient, cryptClient)
    }
}
