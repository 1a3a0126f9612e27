/*
 * Builds a DeviceFacadeImpl for a Kodein binding: invoke asks the receiver's direct container for
 * the untagged PushNotificationComm, then passes it to the constructor.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.DeviceFacadeImpl
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * A stateless singleton object whose function type lets it stand in as a no-argument binding
 * block.
 */
object DeviceFacadeFactory : (NoArgSimpleBindingKodein<*>) -> DeviceFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): DeviceFacadeImpl {
        // The null tag resolves the untagged PushNotificationComm binding.
        val pushNotificationComm = receiver.dkodein.Instance(TT(DeviceFacadePushNotificationCommRef()), null)

        return DeviceFacadeImpl(pushNotificationComm)
    }
}
