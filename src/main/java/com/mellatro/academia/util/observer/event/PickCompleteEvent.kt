/*
 * Wraps one PickResult as an Event; equality follows the result.
 */
package com.mellatro.academia.util.observer.event

import com.mellatro.academia.model.PickResult

data class PickCompleteEvent(val result: PickResult) : Event
