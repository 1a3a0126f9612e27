/*
 * Width and height pair, declared as a data class type apart from Size.
 */
package com.mellatro.academia.params

data class SizeRes(
        val width: Int,
        val height: Int
)
