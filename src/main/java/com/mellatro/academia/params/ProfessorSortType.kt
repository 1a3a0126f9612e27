/*
 * Plain enum of two sort orders, NEWER and KANA, with no lookup helpers.
 */
package com.mellatro.academia.params

enum class ProfessorSortType {
    NEWER, KANA
}
