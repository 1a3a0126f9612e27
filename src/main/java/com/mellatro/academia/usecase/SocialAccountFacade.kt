/*
 * Declares listing, adding, updating and deleting linked social accounts, plus checks for a
 * single-sign-on app on the device.
 */
package com.mellatro.academia.usecase

import android.content.Context
import android.content.pm.PackageManager
import com.mellatro.academia.model.SocialAccount
import io.reactivex.Completable
import io.reactivex.Single

interface SocialAccountFacade {

    fun get(): Single<List<SocialAccount>>

    fun post(
        type: String,
        token: String,
        tokenSecret: String
    ): Completable

    fun update(
        id: Long,
        status: String
    ): Completable

    fun delete(
        id: Long
    ): Completable

    /**
     * The nullable result lets the implementation report that no package is available.
     */
    fun availableSSOPackage(pm: PackageManager): String?

    fun isAvailableTwitterSSO(context: Context): Boolean
}
