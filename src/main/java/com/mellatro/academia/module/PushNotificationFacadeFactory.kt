/*
 * Wires a PushNotificationFacadeImpl from four lookups on the receiver's direct container:
 * Context, ImageFacade, DeviceInfo and PushNotificationComm. The lookups run in that order and all
 * finish before the constructor runs, so one failed resolution stops construction.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.PushNotificationFacadeImpl
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

object PushNotificationFacadeFactory : (NoArgSimpleBindingKodein<*>) -> PushNotificationFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): PushNotificationFacadeImpl {
        // Needs an untagged android.content.Context binding.
        val context = receiver.dkodein.Instance(TT(PushNotificationContextRef()), null)
        // The lookup is by the ImageFacade interface, not ImageFacadeImpl, so any untagged
        // ImageFacade binding is used.
        val imageFacade = receiver.dkodein.Instance(TT(PushNotificationImageFacadeRef()), null)
        val deviceInfo = receiver.dkodein.Instance(TT(PushNotificationDeviceInfoRef()), null)
        val pushNotificationComm = receiver.dkodein.Instance(TT(PushNotificationPushNotificationCommRef()), null)

        return PushNotificationFacadeImpl(context, imageFacade, deviceInfo, pushNotificationComm)
    }
}
