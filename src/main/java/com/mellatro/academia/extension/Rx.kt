/*
 * Gives RxJava 2 streams shorthand scheduler selection, progress display tied to a stream's
 * lifetime, and filtering of empty values. The withProgress variants wrap the receiver in a using
 * operator: its resource setup shows progress when a subscriber arrives, and its disposer hides
 * progress when the stream ends or is disposed. Both show and hide are routed to the Android main
 * thread, so the Progressable can be driven from any subscribing thread.
 */
package com.mellatro.academia.extension

import android.os.Handler
import android.os.Looper
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.ui.common.Progressable
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The !! turns the platform type returned by the Java observeOn into a non-null Kotlin type, and
 * every helper in this file uses the same pattern.
 */
fun <T> Observable<T>.observeOnMainThread() = observeOn(AndroidSchedulers.mainThread())!!

fun <T> Single<T>.observeOnMainThread() = observeOn(AndroidSchedulers.mainThread())!!

fun <T> Flowable<T>.observeOnMainThread() = observeOn(AndroidSchedulers.mainThread())!!

fun <T> Maybe<T>.observeOnMainThread() = observeOn(AndroidSchedulers.mainThread())!!

fun Completable.observeOnMainThread() = observeOn(AndroidSchedulers.mainThread())!!

fun <T> Observable<T>.subscribeOnNewThread() = subscribeOn(Schedulers.newThread())!!

fun <T> Single<T>.subscribeOnNewThread() = subscribeOn(Schedulers.newThread())!!

fun <T> Single<T>.subscribeOnMainThread() = subscribeOn(AndroidSchedulers.mainThread())!!

fun <T> Flowable<T>.subscribeOnNewThread() = subscribeOn(Schedulers.newThread())!!

fun <T> Observable<T>.subscribeOnIo() = subscribeOn(Schedulers.io())!!

fun <T> Single<T>.subscribeOnIo() = subscribeOn(Schedulers.io())!!

fun <T> Single<T>.subscribeOnComputation() = subscribeOn(Schedulers.computation())!!

fun <T> Flowable<T>.subscribeOnIo() = subscribeOn(Schedulers.io())!!

fun <T> Maybe<T>.subscribeOnIo() = subscribeOn(Schedulers.io())!!

fun Completable.subscribeOnIo() = subscribeOn(Schedulers.io())!!

/**
 * The first lambda runs on each subscription, so every subscriber triggers its own showProgress.
 * The Unit it yields is the resource handed to the last lambda, which runs once on completion,
 * error or disposal.
 */
fun <T> Observable<T>.withProgress(view: Progressable?) = Observable.using<T, Unit>(
        {
            // Off the main thread, the call is posted to a new main-looper Handler, so
            // showProgress runs later instead of before the upstream starts.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view?.showProgress()
            } else {
                Handler(Looper.getMainLooper()).post {
                    view?.showProgress()
                }
            }
        },
        { this },
        {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view?.hideProgress()
            } else {
                Handler(Looper.getMainLooper()).post {
                    view?.hideProgress()
                }
            }
        }
)!!

fun <T> Single<T>.withProgress(view: Progressable?) = Single.using<T, Unit>(
        {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view?.showProgress()
            } else {
                Handler(Looper.getMainLooper()).post {
                    view?.showProgress()
                }
            }
        },
        { this },
        {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view?.hideProgress()
            } else {
                Handler(Looper.getMainLooper()).post {
                    view?.hideProgress()
                }
            }
        }
)!!

// Progress is only shown for the first page request without a paging cursor
fun <T> Single<T>.withProgress(view: Progressable?, param: PageRequestParam) = Single.using<T, Unit>(
    {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The same test guards the hide below, so show and hide stay paired. For example, page
            // 0 with from null or "" shows progress, while page 1 or a non-empty from skips both.
            if (param.page == 0 && param.from.isNullOrEmpty()) {
                view?.showProgress()
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                if (param.page == 0 && param.from.isNullOrEmpty()) {
                    view?.showProgress()
                }
            }
        }
    },
    { this },
    {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (param.page == 0 && param.from.isNullOrEmpty()) {
                view?.hideProgress()
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                if (param.page == 0 && param.from.isNullOrEmpty()) {
                    view?.hideProgress()
                }
            }
        }
    }
)!!

fun Completable.withProgress(view: Progressable?) = Completable.using<Unit>(
        {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view?.showProgress()
            } else {
                Handler(Looper.getMainLooper()).post {
                    view?.showProgress()
                }
            }
        },
        { this },
        {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view?.hideProgress()
            } else {
                Handler(Looper.getMainLooper()).post {
                    view?.hideProgress()
                }
            }
        }
)!!

/**
 * Drops empty strings, lists, sets and arrays through FilterNotEmpty, and other items pass through
 * unchanged.
 */
fun <T> Observable<T>.filterNotEmpty() = filter(FilterNotEmpty)!!

fun <T> Flowable<T>.filterNotEmpty() = filter(FilterNotEmpty)!!
