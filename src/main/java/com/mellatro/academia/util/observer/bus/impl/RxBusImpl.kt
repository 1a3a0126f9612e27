/*
 * Backs the bus with one shared PublishSubject: send pushes into it, and both observable methods
 * read from it through the same pipeline.
 */
package com.mellatro.academia.util.observer.bus.impl

import com.mellatro.academia.extension.filterNotEmpty
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.Event

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import kotlin.reflect.KClass

class RxBusImpl : RxBus {
    /**
     * A PublishSubject replays nothing, so subscribers only see events sent after they subscribe.
     */
    private val bus = PublishSubject.create<com.mellatro.academia.util.observer.event.Event>()

    override fun send(event: Event) {
        bus.onNext(event)
    }

    override fun hasObservers(): Boolean {
        return bus.hasObservers()
    }

    override fun toObservable(): Observable<Event> {
        return bus.observeOnMainThread().filterNotEmpty()
    }

    override fun toFilteredObservable(vararg kClasses: KClass<out Event>): Observable<Event> {
        // Matches exact runtime classes only, so subclasses and Event::class itself never pass,
        // and an empty argument list filters out every event.
        return toObservable().filter { event ->
            kClasses.any { kClass ->
                kClass.java == event.javaClass
            }
        }
    }
}
