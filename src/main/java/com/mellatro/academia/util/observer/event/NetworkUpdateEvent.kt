/*
 * Event carrying an online flag; equal flags give equal instances.
 */
package com.mellatro.academia.util.observer.event

data class NetworkUpdateEvent(val isOnline: Boolean) : Event
