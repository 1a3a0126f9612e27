/*
 * Drives the settings screen: each call starts an Rx chain bound to this presenter's lifecycle and
 * passes its result or error back to the view. Dependencies come lazily from the view's Kodein
 * container. The settings and alert checks zip two sources and report only once both succeed.
 * Other failures reach onFailed after conversion with the JSON parser, but an empty download query
 * just means no alert.
 */
package com.mellatro.academia.ui.settings

import androidx.room.EmptyResultSetException
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.UserTag
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.PushNotificationFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.exo.DownloadCache
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class SettingsPresenter(
        val view: SettingsContract.View
): RxLifecycleObserver(), SettingsContract.Presenter {

    /**
     * Taking the view's container means each instance lookup below resolves against the view's
     * bindings on first use.
     */
    override val kodein: Kodein = view.kodein

    private val userFacade by instance<UserFacade>()

    private val videosFacade by instance<VideosFacade>()

    private val downloadMovieFacade by instance<DownloadMovieFacade>()

    private val manager by instance<AcademiaUserManager>()

    private val crypt by instance<CryptClient>()

    private val pushFacade by instance<PushNotificationFacade>()

    private val parser by instance<JsonParser>()

    private val downloadCache by instance<DownloadCache>()

    init {
        // Registers the presenter as an observer of the view's lifecycle; the
        // bindToLifecycle(this) calls take it as their lifecycle source.
        view.bindLifecycle(this)
    }

    /**
     * Called from SettingsPresenter$$OnActivityResult when the profile request returns.
     */
    fun onResult() {
        view.onUpdateSelf()
    }

    override fun logOut() {
        downloadCache.destroy()
        userFacade.destroy()
        crypt.reset()
        pushFacade.hide()
    }

    override fun getSettings() {
        // Waits for both the video settings and the current user's tags, looked up by
        // manager.self.uid; if either errors, only onFailed is called.
        Single.zip(videosFacade.getSettings(), userFacade.getUserTags(manager.self.uid), BiFunction<VideoSeriesSetting, List<UserTag>, Pair<VideoSeriesSetting, List<UserTag>>> { settings, tags -> Pair(settings, tags) })
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {
                            view.onFailed(it.toHttpError(parser))
                        },
                        onSuccess = {
                            view.onGetSettings(it.first.autoPlay, it.second)
                        }
                )
    }

    override fun updateAutoPlay(autoPlay: Boolean) {
        // Success needs no view update, so onComplete is empty and only errors reach the view.
        videosFacade.postSettings(autoPlay)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {
                            view.onFailed(it.toHttpError(parser))
                        },
                        onComplete = {}
                )
    }

    override fun checkDownloadContentsAlert() {
        // An alert is needed when the most recently updated download fails hasAuthority(manager)
        // or any download has failed; for example, authority present with 0 failures gives false,
        // while 2 failures gives true.
        Single.zip(downloadMovieFacade.findLastUpdatedMovie(),
                        downloadMovieFacade.downloadFailedCountByState(),
                        BiFunction<DownloadVideo, Int, Pair<DownloadVideo, Int>> { lastMovie, failedCount -> Pair(lastMovie, failedCount) })
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {
                            if (it is EmptyResultSetException) {
                                // An empty query result is treated as nothing to warn about rather
                                // than as an error.
                                view.onCheckDownloadContentsAlert(false)
                            } else {
                                view.onFailed(it.toHttpError(parser))
                            }
                        },
                        onSuccess = {
                            val needAlert =
                                    !it.first.hasAuthority(manager) ||
                                    it.second > 0
                            view.onCheckDownloadContentsAlert(needAlert)
                        }
                )
    }
}
