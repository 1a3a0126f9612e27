/*
 * Builds ProfessorsFacadeImpl for a Kodein no-arg binding from an AcademiaUserManager and a
 * ProfessorsComm, both resolved from the receiver's direct container.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.ProfessorsComm
import com.mellatro.academia.usecase.impl.ProfessorsFacadeImpl

import org.kodein.di.TT
import org.kodein.di.TypeReference
import org.kodein.di.bindings.NoArgSimpleBindingKodein

class ProfessorsCommReference : TypeReference<ProfessorsComm>()

internal object ProfessorsFacadeFactory : (NoArgSimpleBindingKodein<Any>) -> ProfessorsFacadeImpl {
    override fun invoke(receiver: NoArgSimpleBindingKodein<Any>): ProfessorsFacadeImpl {
        // Here the user manager comes first, unlike HomeFacadeFactory. The order must match
        // ProfessorsFacadeImpl's constructor.
        return ProfessorsFacadeImpl(
                receiver.dkodein.Instance(TT(UserManagerReference()), null),
                receiver.dkodein.Instance(TT(ProfessorsCommReference()), null)
        )
    }
}
