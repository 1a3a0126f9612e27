/*
 * Event carrying a class, which from checks by plain KClass equality.
 */
package com.mellatro.academia.util.observer.event

import kotlin.reflect.KClass

data class BackKeyEvent(private val klass: KClass<*>) : Event {
    fun from(from: KClass<*>) = klass == from
}
