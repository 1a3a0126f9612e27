/*
 * Handles Firebase Cloud Messaging token refreshes and incoming push messages, with its
 * dependencies taken from the closest Kodein container. A new, non-empty token is registered
 * together with the device advertising ID, but only when the user is authorized. Otherwise a
 * persisted flag marks the token as still unsent. Incoming messages are handed on to
 * PushNotificationFacade.
 */
package com.mellatro.academia.application.service

import android.content.Context

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mellatro.academia.usecase.DeviceFacade
import com.mellatro.academia.usecase.PushNotificationFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.user.AcademiaUserManager

import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class AcFirebaseMessagingService : FirebaseMessagingService(), KodeinAware {
  override val kodein: Kodein by closestKodein()

  /**
   * These properties are Kodein delegates resolved on first access, so they need closestKodein to
   * find a container that binds each type.
   */
  private val deviceFacade: DeviceFacade by instance()
  private val userFacade: UserFacade by instance()
  private val facade: PushNotificationFacade by instance()
  private val manager: AcademiaUserManager by instance()
  private val context: Context by instance()


  override fun onNewToken(token: String) {
    // An empty token is dropped without touching the flag.
    if (token.isNotEmpty()) {
      sendRegistrationToServer(token)
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    // Every message goes to the facade as it arrives; this service does not inspect the payload.
    facade.notify(message)
  }

  /**
   * Each outcome writes only the boolean flag through userFacade. The token string itself is used
   * only in the register call.
   */
  private fun sendRegistrationToServer(token: String) {
    if (!manager.isAuthorized()) {
      // 未ログイン状態の場合はトークン未送信のフラグを立てる
      userFacade.setFCMTokenFlag(true)
      return
    }
    // Registration sends the token together with the advertising ID. The flag is cleared only once
    // registration completes; after a failure the flag is set so that the token is sent again
    // later.
    deviceFacade.getAdId(context)
      .flatMap { adId -> deviceFacade.register(token, adId).toSingleDefault("") }
      .ignoreElement()
      .subscribeBy(onError = { userFacade.setFCMTokenFlag(true) }, onComplete = {
        userFacade.setFCMTokenFlag(false)
      })
  }
}
