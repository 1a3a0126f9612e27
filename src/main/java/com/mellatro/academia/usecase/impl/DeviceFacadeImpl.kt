/*
 * Wraps two device tasks as Rx streams: reading the advertising id from Google Play services, and
 * registering the device for push notifications through PushNotificationComm. Both do their work
 * on the io scheduler and deliver results on the main thread, and the id from getAdId can be
 * passed as the adId argument of register.
 */
package com.mellatro.academia.usecase.impl

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.comm.PushNotificationComm
import com.mellatro.academia.io.http.dto.DeviceUpdateRequestDto
import com.mellatro.academia.params.DeviceType
import com.mellatro.academia.usecase.DeviceFacade
import io.reactivex.Completable
import io.reactivex.Single

class DeviceFacadeImpl(
    private val notificationComm: PushNotificationComm
) : DeviceFacade {

    override fun getAdId(context: Context): Single<String> {
        return Single.create<String> { e ->
            try {
                // getAdvertisingIdInfo blocks, so the subscribeOnIo below keeps it off the main
                // thread; any exception it throws reaches the subscriber through onError.
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // An empty id is emitted when the user has limited ad tracking
                e.onSuccess(if (adInfo.isLimitAdTrackingEnabled) "" else adInfo.id)
            } catch (th: Throwable) {
                e.onError(th)
            }
        }.subscribeOnIo().observeOnMainThread()
    }

    /**
     * The device type is fixed to ANDROID; an empty adId is sent unchanged.
     */
    override fun register(token: String, adId: String): Completable =
        notificationComm.register(
            DeviceUpdateRequestDto(
                DeviceType.ANDROID,
                token,
                adId
            )
        )
            .subscribeOnIo()
            .observeOnMainThread()
}
