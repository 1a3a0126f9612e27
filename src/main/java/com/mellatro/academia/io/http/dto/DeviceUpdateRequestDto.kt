/*
 * Carries device type, token and ad id, all required and non-null.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.DeviceType

data class DeviceUpdateRequestDto(
    val type: DeviceType,
    val token: String,
    val adId: String
)
