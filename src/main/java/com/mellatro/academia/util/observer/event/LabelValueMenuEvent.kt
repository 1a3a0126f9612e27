/*
 * Wraps one LabelValue as an Event; equal payloads make equal instances.
 */
package com.mellatro.academia.util.observer.event

import com.mellatro.academia.model.LabelValue

data class LabelValueMenuEvent(val labelValue: LabelValue) : Event
