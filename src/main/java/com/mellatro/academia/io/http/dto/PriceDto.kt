/*
 * Pairs an amount with a CurrencyType; both are nullable, so either may be missing.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.CurrencyType

data class PriceDto(
        val amount: Long?,
        val currency: CurrencyType?
)
