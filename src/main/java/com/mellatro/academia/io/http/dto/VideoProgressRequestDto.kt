/*
 * Request payload that carries one progress value, which defaults to zero when omitted.
 */
package com.mellatro.academia.io.http.dto

import java.math.BigDecimal

data class VideoProgressRequestDto(val progress: BigDecimal = BigDecimal.ZERO)
