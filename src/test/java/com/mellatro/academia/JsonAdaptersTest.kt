/*
 * These tests check the JSON adapters registered on the app's JsonParser client, taken from the
 * app's Kodein graph. Each adapter is exercised through fromJson and toJson on literal strings,
 * including cases that must be rejected and values that must be normalized.
 */
package com.mellatro.academia

import com.mellatro.academia.util.json.JsonParser
import java.math.BigDecimal
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.kodein.di.generic.instance
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeParseException

/** The date and decimal adapters of the app's Moshi, in the formats the servers use. */
class JsonAdaptersTest : AppTestBase() {

    @Test
    fun datesReadAndWriteInTheServerFormats() {
        val parser: JsonParser by appKodein.instance()
        val zoned = parser.client.adapter(ZonedDateTime::class.java)
        // The +09:00 offset is kept on the parsed value, and writing it back gives the identical
        // string.
        val at = zoned.fromJson("\"2020-04-01T10:00:00+09:00\"")!!
        assertEquals(ZoneOffset.ofHours(9), at.offset)
        assertEquals("\"2020-04-01T10:00:00+09:00\"", zoned.toJson(at))

        val local = parser.client.adapter(LocalDateTime::class.java)
        assertEquals("\"2020-04-01T10:00:00\"", local.toJson(local.fromJson("\"2020-04-01T10:00:00\"")))
        // A plain LocalDateTime adapter refuses input that carries an offset.
        assertThrows(DateTimeParseException::class.java) { local.fromJson("\"2020-04-01T10:00:00+09:00\"") }
        assertEquals(LocalDate.of(2000, 1, 31), parser.client.adapter(LocalDate::class.java).fromJson("\"2000-01-31\""))

        // java.util.Date: any offset and fraction in, UTC with milliseconds out
        val date = parser.client.adapter(Date::class.java)
        val d = date.fromJson("\"2020-04-01T10:00:00.5+09:00\"")!!
        // 10:00 at +09:00 is 01:00 UTC, and the .5 fraction adds 500 ms, so the output is
        // "2020-04-01T01:00:00.500Z".
        assertEquals(at.toInstant().toEpochMilli() + 500, d.time)
        assertEquals("\"2020-04-01T01:00:00.500Z\"", date.toJson(d))
    }

    @Test
    fun decimalsKeepTheirDigitsAndAreWrittenAsStrings() {
        val parser: JsonParser by appKodein.instance()
        val decimal = parser.client.adapter(BigDecimal::class.java)
        // BigDecimal.equals compares scale too, so this checks that the JSON number 0.10 keeps its
        // two digits.
        assertEquals(BigDecimal("0.10"), decimal.fromJson("0.10"))
        assertEquals(BigDecimal("12.345678901234567890"), decimal.fromJson("\"12.345678901234567890\""))
        // 1E+3 is written in plain form as the string "1000", not in exponent notation.
        assertEquals("\"1000\"", decimal.toJson(BigDecimal("1E+3")))
    }
}
