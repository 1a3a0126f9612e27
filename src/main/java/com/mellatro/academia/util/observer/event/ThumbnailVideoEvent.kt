/*
 * Event carrying a videoId; as a plain class, instances compare by identity.
 */
package com.mellatro.academia.util.observer.event

class ThumbnailVideoEvent(val videoId: Long) : Event
