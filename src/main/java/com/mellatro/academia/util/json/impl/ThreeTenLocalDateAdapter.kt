/*
 * Converts ThreeTen LocalDate to and from ISO year-month-day strings, using ISO_LOCAL_DATE both
 * ways so written values parse back unchanged.
 */
package com.mellatro.academia.util.json.impl

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class ThreeTenLocalDateAdapter : JsonAdapter<LocalDate>() {
    /**
     * Malformed text throws DateTimeParseException out of fromJson.
     */
    override fun fromJson(reader: JsonReader) =
        LocalDate.parse(reader.nextString(), DateTimeFormatter.ISO_LOCAL_DATE)

    override fun toJson(writer: JsonWriter, value: LocalDate?) {
        value?.let {
            writer.value(value.format(DateTimeFormatter.ISO_LOCAL_DATE))
        }
    }
}
