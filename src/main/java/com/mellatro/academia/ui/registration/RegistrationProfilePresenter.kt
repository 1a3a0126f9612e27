/*
 * Registers the profile with NPUserFacade. Once the fragment reports success back, it clears the
 * incomplete-registration flag and loads the user to open tag selection. Both requests are tied to
 * the fragment's lifecycle through the observer registered in init. Any error from either is
 * converted with the JSON parser and passed to view.onFailed.
 */
package com.mellatro.academia.ui.registration

import com.mellatro.academia.extension.stripEmoji
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class RegistrationProfilePresenter(private val view: RegistrationProfileContract.View) :
    RxLifecycleObserver(),
    RegistrationProfileContract.Presenter {

    /**
     * The three dependencies below are resolved from the fragment's Kodein, lazily on first
     * access.
     */
    override val kodein: Kodein = view.kodein
    private val npUserFacade: NPUserFacade by instance()
    private val parser: JsonParser by instance()
    private val kvs: KVSClient by instance()

    init {
        // Adds this presenter as an observer of the fragment's lifecycle, which the
        // bindToLifecycle(this) calls rely on.
        view.bindLifecycle(this)
    }

    override fun finishRegistration() {
        // The flag is cleared before the user is fetched, so it stays cleared even if that fetch
        // fails.
        kvs.userDomestic.setIncompleteAccountRegister(false)
        getSelfInfo()
    }

    override fun doRegistration(registeredProfile: NPRegisterProfile) {
        // Builds a copy with emoji stripped from free-text fields. The sex choices are sent empty;
        // tags are chosen on the next screen.
        val profile = NPRegisterProfile(
            userId = registeredProfile.userId,
            mailAddress = registeredProfile.mailAddress,
            firstName = registeredProfile.firstName?.stripEmoji(),
            lastName = registeredProfile.lastName?.stripEmoji(),
            company = registeredProfile.company?.stripEmoji(),
            birthYear = registeredProfile.birthYear,
            birthMonth = registeredProfile.birthMonth,
            sex = registeredProfile.sex,
            title = registeredProfile.title?.stripEmoji(),
            sexes = emptyList()
        )
        npUserFacade.register(profile)
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onComplete = { view.onComplete() }
            )
    }

    private fun getSelfInfo() {
        npUserFacade.get()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { view.gotoTagSelect(it) }
            )
    }

}
