package com.mellatro.academia.util.observer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.LifecycleTransformer
import com.trello.rxlifecycle3.OutsideLifecycleException
import com.trello.rxlifecycle3.RxLifecycle
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject
import org.kodein.di.KodeinAware

/**
 * Base of the presenters. Added to a view's Lifecycle (`view.bindLifecycle(this)`), it replays
 * that lifecycle's events, so `bindToLifecycle(this)` ends a stream at the event matching the
 * one current when it was bound (CREATE → DESTROY, START → STOP, RESUME → PAUSE, …).
 */
abstract class RxLifecycleObserver : LifecycleObserver, LifecycleProvider<Lifecycle.Event>, KodeinAware {

    private val lifecycleSubject: BehaviorSubject<Lifecycle.Event> = BehaviorSubject.create()

    private val correspondingEvents = Function<Lifecycle.Event, Lifecycle.Event> {
        when (it) {
            Lifecycle.Event.ON_CREATE -> Lifecycle.Event.ON_DESTROY
            Lifecycle.Event.ON_START -> Lifecycle.Event.ON_STOP
            Lifecycle.Event.ON_RESUME -> Lifecycle.Event.ON_PAUSE
            Lifecycle.Event.ON_PAUSE -> Lifecycle.Event.ON_STOP
            Lifecycle.Event.ON_STOP -> Lifecycle.Event.ON_DESTROY
            else -> throw OutsideLifecycleException("Cannot bind to lifecycle when outside of it.")
        }
    }

    // region LifecycleProvider
    override fun lifecycle(): Observable<Lifecycle.Event> = lifecycleSubject.hide()

    override fun <T> bindUntilEvent(event: Lifecycle.Event): LifecycleTransformer<T> =
        RxLifecycle.bindUntilEvent(lifecycleSubject, event)

    override fun <T> bindToLifecycle(): LifecycleTransformer<T> =
        RxLifecycle.bind(lifecycleSubject, correspondingEvents)
    // endregion

    // region LifecycleObserver
    /**
     * Records every event, whether or not a subclass's override calls super, then calls the
     * matching hook, so a hook already sees its own event as the current one.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    fun onLifecycleEvent(owner: LifecycleOwner, event: Lifecycle.Event) {
        lifecycleSubject.onNext(event)
        when (event) {
            Lifecycle.Event.ON_CREATE -> onCreate()
            Lifecycle.Event.ON_START -> onStart()
            Lifecycle.Event.ON_RESUME -> onResume()
            Lifecycle.Event.ON_PAUSE -> onPause()
            Lifecycle.Event.ON_STOP -> onStop()
            Lifecycle.Event.ON_DESTROY -> onDestroy()
            else -> {}
        }
    }

    open fun onCreate() {}

    open fun onStart() {}

    open fun onResume() {}

    open fun onPause() {}

    open fun onStop() {}

    open fun onDestroy() {}
    // endregion
}
