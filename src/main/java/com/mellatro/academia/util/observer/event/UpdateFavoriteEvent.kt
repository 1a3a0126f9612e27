/*
 * Event with no payload; as a plain class, each instance equals only itself.
 */
package com.mellatro.academia.util.observer.event

class UpdateFavoriteEvent() : Event
