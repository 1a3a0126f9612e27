/*
 * Event carrying a movieId; as a plain class, instances compare by identity.
 */
package com.mellatro.academia.util.observer.event

class UpdateViewingMovieEvent(val movieId: Long) : Event
