package com.mellatro.academia.model

/**
 * Pair and Triple stop at three values; these carry four to six, with destructuring.
 */
data class Tuple4<out A, out B, out C, out D>(val first: A, val second: B, val third: C, val fourth: D)

data class Tuple5<out A, out B, out C, out D, out E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

data class Tuple6<out A, out B, out C, out D, out E, out F>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E, val sixth: F)
