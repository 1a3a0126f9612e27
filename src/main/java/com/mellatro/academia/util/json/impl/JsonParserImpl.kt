/*
 * Builds the Moshi instance behind JsonParser, adding Kotlin reflection support plus adapters for
 * Date, ThreeTen date types and BigDecimal.
 */
package com.mellatro.academia.util.json.impl

import com.mellatro.academia.util.json.JsonParser
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.math.BigDecimal
import java.util.Date
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

class JsonParserImpl : JsonParser {
    /**
     * Built once on first read; Kotlin's default lazy mode is synchronized across threads.
     */
    override val client: Moshi by lazy {
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .add(Date::class.java, ISO8601DataAdapter().nullSafe())
            .add(LocalDate::class.java, ThreeTenLocalDateAdapter().nullSafe())
            .add(LocalDateTime::class.java, ThreeTenLocalDateTimeAdapter().nullSafe())
            .add(ZonedDateTime::class.java, ThreeTenZonedDateTimeAdapter().nullSafe())
            .add(BigDecimal::class.java, BigDecimalAdapter().nullSafe())
            .build()
    }
}
