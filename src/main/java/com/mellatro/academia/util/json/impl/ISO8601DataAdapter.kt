/*
 * Converts java.util.Date to and from ISO 8601 text, delegating both parsing and formatting to
 * ISO8601Utils.
 */
package com.mellatro.academia.util.json.impl

import com.mellatro.academia.util.json.ISO8601Utils
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.text.ParsePosition
import java.util.Date

class ISO8601DataAdapter : JsonAdapter<Date>() {
    override fun fromJson(reader: JsonReader): Date? {
        // Parsing starts at the first character of the JSON string.
        return ISO8601Utils.parse(reader.nextString(), ParsePosition(0))
    }

    override fun toJson(writer: JsonWriter, value: Date?) {
        value?.let {
            writer.value(ISO8601Utils.format(value, true))
        }
    }
}
