package com.mellatro.academia.module

import android.content.Context
import com.mellatro.academia.io.http.comm.PushNotificationComm
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.usecase.impl.PushNotificationFacadeImpl
import com.mellatro.academia.util.device.DeviceInfo
import org.kodein.di.DKodeinAware
import org.kodein.di.TT
import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * Builds PushNotificationFacadeImpl from four untagged bindings, resolved in constructor-argument
 * order. Any failure stops construction.
 */
object PushNotificationFacadeFactory : (NoArgSimpleBindingKodein<*>) -> PushNotificationFacadeImpl {

    override fun invoke(receiver: NoArgSimpleBindingKodein<*>): PushNotificationFacadeImpl {
        // Needs an untagged android.content.Context binding, and the receiver must be
        // DKodeinAware.
        val context = (receiver as DKodeinAware).dkodein.Instance(TT(PushNotificationContextRef()), null) as Context
        // Asks for the ImageFacade interface binding, not ImageFacadeImpl, so whatever
        // implementation is bound is used.
        val imageFacade = (receiver as DKodeinAware).dkodein.Instance(TT(PushNotificationImageFacadeRef()), null) as ImageFacade
        val deviceInfo = (receiver as DKodeinAware).dkodein.Instance(TT(PushNotificationDeviceInfoRef()), null) as DeviceInfo
        val pushNotificationComm = (receiver as DKodeinAware).dkodein.Instance(TT(PushNotificationPushNotificationCommRef()), null) as PushNotificationComm

        return PushNotificationFacadeImpl(context, imageFacade, deviceInfo, pushNotificationComm)
    }
}
