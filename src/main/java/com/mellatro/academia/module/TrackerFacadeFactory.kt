/*
 * Builds a TrackerFacadeImpl for a Kodein binding. It pulls the AcademiaUserManager and the
 * FirebaseAnalytics instance from the binding's container, so both must be bound there. Each
 * invoke constructs a new TrackerFacadeImpl.
 */
package com.mellatro.academia.module

import com.google.firebase.analytics.FirebaseAnalytics
import com.mellatro.academia.usecase.impl.TrackerFacadeImpl
import com.mellatro.academia.util.user.AcademiaUserManager

import org.kodein.di.generic.instance
import org.kodein.di.bindings.NoArgSimpleBindingKodein

object TrackerFacadeFactory : (NoArgSimpleBindingKodein<out Any>) -> TrackerFacadeImpl {

    override fun invoke(binding: NoArgSimpleBindingKodein<out Any>): TrackerFacadeImpl {
        val userManager: AcademiaUserManager = binding.instance()
        val firebaseAnalytics: FirebaseAnalytics = binding.instance()
        return TrackerFacadeImpl(userManager, firebaseAnalytics)
    }

}
