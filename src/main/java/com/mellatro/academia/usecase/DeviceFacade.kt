/*
 * Declares device calls for registering a token with an ad ID and for reading that ad ID
 * asynchronously.
 */
package com.mellatro.academia.usecase

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Single

interface DeviceFacade {

    fun register(token: String, adId: String): Completable

    fun getAdId(context: Context): Single<String>
}
