/*
 * Builds an EventFacadeImpl for a Kodein binding. It takes the EventsComm from the binding's
 * container, so EventsComm must be bound there.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.EventsComm
import com.mellatro.academia.usecase.impl.EventFacadeImpl

import org.kodein.di.generic.instance
import org.kodein.di.bindings.NoArgSimpleBindingKodein

object EventFacadeFactory : (NoArgSimpleBindingKodein<out Any>) -> EventFacadeImpl {

    override fun invoke(binding: NoArgSimpleBindingKodein<out Any>): EventFacadeImpl {
        val comm: EventsComm = binding.instance()
        return EventFacadeImpl(comm)
    }

}
