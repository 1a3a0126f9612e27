/*
 * Fetches profile data by zipping several facade Singles into one result and hands it to the view.
 * Success goes to onGetUserProfile, and failure goes to onFailed after the JSON parser turns it
 * into an HTTP error. Construction registers the presenter with the view's lifecycle, so each
 * request stops with the view.
 */
package com.mellatro.academia.ui.profile

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.model.NPProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.model.UserProfile
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.generic.instance

class ProfilePresenter(val view: ProfileContract.View) :
    RxLifecycleObserver(),
    ProfileContract.Presenter {

    /**
     * The facades and parser below resolve lazily from the view's Kodein container.
     */
    override val kodein = view.kodein

    private val userFacade: UserFacade by instance()
    private val npUserFacade: NPUserFacade by instance()
    private val parser: JsonParser by instance()

    init {
        // bindToLifecycle(this) in each request takes its lifecycle events from this presenter, so
        // the view must know about it.
        view.bindLifecycle(this)
    }

    override fun getUserProfile(userId: Long) {
        // Emits only when both calls succeed, and the first failure goes to onFailed. A user
        // without a cover image gets an empty cover URL.
        Single.zip(
            userFacade.profile(userId),
            userFacade.get(userId),
            BiFunction { profile: UserProfile, user: User -> Pair(profile, user) }
        )
            .bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onSuccess = {
                    view.onGetUserProfile(
                        it.first, it.second, it.second.coverImage?.url ?: ""
                    )
                }
            )
    }

    override fun getSelfProfile(userId: Long) {
        // Takes the id and the ticket, connection and event counts from the profile call, and the
        // name, title, company and profile text from the own profile. The icon comes from the
        // account. The name is last name then first name, so lastName "Sato" and firstName "Ken"
        // give "Sato Ken".
        Single.zip(
            userFacade.profile(userId),
            npUserFacade.getProfile(),
            npUserFacade.get(),
            Function3 { profile: UserProfile, npProfile: NPProfile, user: User -> Triple(profile, npProfile, user) }
        )
            .bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onSuccess = {
                    view.onGetUserProfile(
                        UserProfile(
                            it.first.id,
                            "${it.second.lastName} ${it.second.firstName}",
                            it.second.title,
                            it.second.company,
                            it.second.title,
                            it.third.icon,
                            it.second.profile,
                            it.first.tickets,
                            it.first.connections,
                            it.first.participatedEvents
                        ),
                        it.third,
                        it.second.coverPath ?: ""
                    )
                }
            )
    }
}
