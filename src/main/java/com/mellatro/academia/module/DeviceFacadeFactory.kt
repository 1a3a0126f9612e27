package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.PushNotificationComm
import com.mellatro.academia.usecase.impl.DeviceFacadeImpl
import org.kodein.di.DKodeinAware
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * Used as the Kodein binding body, and each invocation yields a new DeviceFacadeImpl.
 */
object DeviceFacadeFactory : (NoArgSimpleBindingKodein<*>) -> DeviceFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): DeviceFacadeImpl {
        // The receiver cast to DKodeinAware must succeed; the null tag resolves the untagged
        // PushNotificationComm binding.
        val pushNotificationComm = (receiver as DKodeinAware).dkodein.Instance(TT(DeviceFacadePushNotificationCommRef()), null) as PushNotificationComm

        return DeviceFacadeImpl(pushNotificationComm)
    }
}
