/*
 * Converts ThreeTen LocalDateTime to and from ISO date-time strings without offset or zone, using
 * ISO_LOCAL_DATE_TIME for both reading and writing.
 */
package com.mellatro.academia.util.json.impl

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

class ThreeTenLocalDateTimeAdapter : JsonAdapter<LocalDateTime>() {
    /**
     * Input carrying an offset such as Z fails to parse here.
     */
    override fun fromJson(reader: JsonReader) =
        LocalDateTime.parse(reader.nextString(), DateTimeFormatter.ISO_LOCAL_DATE_TIME)

    override fun toJson(writer: JsonWriter, value: LocalDateTime?) {
        value?.let {
            writer.value(value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
        }
    }
}
