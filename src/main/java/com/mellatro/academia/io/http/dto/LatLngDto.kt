/*
 * Holds a latitude and longitude as doubles, either of which may be null.
 */
package com.mellatro.academia.io.http.dto

data class LatLngDto(
    val latitude: Double?,
    val longitude: Double?
)
