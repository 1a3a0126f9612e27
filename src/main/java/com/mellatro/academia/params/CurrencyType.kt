package com.mellatro.academia.params

/**
 * Names are ISO 4217 codes: Moshi decodes the wire text by name, and formatCurrency passes the
 * name to Currency.getInstance. Parcels keep the ordinal, so keep the order.
 */
enum class CurrencyType {
    JPY, USD
}
