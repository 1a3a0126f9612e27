/*
 * Plain two-value enum, GUEST and MEMBER, with no lookup helpers.
 */
package com.mellatro.academia.params

enum class VideoScope {
    GUEST, MEMBER
}
