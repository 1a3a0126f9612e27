/*
 * Looks up by ordinal or name; a null name gives null, and an unknown name throws
 * IllegalArgumentException.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class RelType {
    NEXT, PREV, FIRST, LAST;

    companion object {
        fun of(index: Int) = values()[index]
        fun of(value: String?): RelType? = value?.let { valueOf(it.toUpperCase(Locale.US)) }
    }
}
