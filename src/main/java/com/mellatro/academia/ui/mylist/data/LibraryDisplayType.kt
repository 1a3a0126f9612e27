/*
 * Two display modes; of maps an ordinal back, so 1 gives SINGLE.
 */
package com.mellatro.academia.ui.mylist.data

enum class LibraryDisplayType {
    TAB,
    SINGLE;

    companion object {
        fun of(index: Int): LibraryDisplayType {
            return values()[index]
        }
    }
}
