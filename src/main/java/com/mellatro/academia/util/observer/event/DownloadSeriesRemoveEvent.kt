/*
 * Event with no data; it is not a data class, so distinct instances never compare equal.
 */
package com.mellatro.academia.util.observer.event

class DownloadSeriesRemoveEvent : Event
