/*
 * Groups seven nullable banner fields: discriminator, link, internal-browser flag, background
 * colour, width, height and image.
 */
package com.mellatro.academia.io.http.dto

data class BannerDto(
    val discriminator: String?,
    val useInternalBrowser: Boolean?,
    val link: String?,
    val backgroundColor: String?,
    val width: Int?,
    val height: Int?,
    val image: String?
)
