/*
 * Maps BigDecimal to and from JSON through strings, so decimal digits never pass through floating
 * point.
 */
package com.mellatro.academia.util.json.impl

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.math.BigDecimal

class BigDecimalAdapter : JsonAdapter<BigDecimal>() {
    override fun fromJson(reader: JsonReader): BigDecimal {
        // Moshi's nextString also accepts numbers, so 1.50 keeps scale 2.
        return BigDecimal(reader.nextString())
    }

    override fun toJson(writer: JsonWriter, value: BigDecimal?) {
        value?.let {
            // Written without exponent notation
            writer.value(value.toPlainString())
        }
    }
}
