/*
 * App-wide event bus contract: send pushes Event objects, and subscribers take either every event
 * or only chosen classes.
 */
package com.mellatro.academia.util.observer.bus

import com.mellatro.academia.util.observer.event.Event

import io.reactivex.Observable

import kotlin.reflect.KClass

interface RxBus {
    fun send(event: Event)
    fun hasObservers(): Boolean
    fun toObservable(): Observable<Event>

    fun toFilteredObservable(vararg kClasses: KClass<out Event>): Observable<Event>
}
