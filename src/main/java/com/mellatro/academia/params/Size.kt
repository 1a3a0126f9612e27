/*
 * Immutable width and height pair with value equality from the data class.
 */
package com.mellatro.academia.params

data class Size(val width: Int, val height: Int)
