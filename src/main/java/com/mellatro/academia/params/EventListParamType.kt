/*
 * Enumerates four event list categories and adds no behaviour of its own.
 */
package com.mellatro.academia.params

enum class EventListParamType {
    OWNED, RESERVED, SCHEDULED, ARCHIVED
}
