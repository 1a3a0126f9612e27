/*
 * Converts ThreeTen ZonedDateTime to and from ISO offset date-time strings using
 * ISO_OFFSET_DATE_TIME both ways.
 */
package com.mellatro.academia.util.json.impl

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

class ThreeTenZonedDateTimeAdapter : JsonAdapter<ZonedDateTime>() {
    override fun fromJson(reader: JsonReader) =
        ZonedDateTime.parse(reader.nextString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    override fun toJson(writer: JsonWriter, value: ZonedDateTime?) {
        value?.let {
            // Only the offset is written, not a region ID, so values read back have a fixed-offset
            // zone.
            writer.value(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
        }
    }
}
