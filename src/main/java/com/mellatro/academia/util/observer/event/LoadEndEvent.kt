/*
 * Event carrying a groupId, which is -1 when the caller omits it.
 */
package com.mellatro.academia.util.observer.event

data class LoadEndEvent(val groupId: Long = -1) : Event
