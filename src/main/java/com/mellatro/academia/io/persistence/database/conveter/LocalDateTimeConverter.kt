/*
 * Room type converters that store LocalDateTime as ISO local date-time text, with no offset or
 * zone; null passes through unchanged in both directions.
 */
package com.mellatro.academia.io.persistence.database.conveter

import androidx.room.TypeConverter
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

object LocalDateTimeConverter {
    private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    /**
     * A null column value maps to null. Non-null strings carry no offset.
     */
    @TypeConverter
    @JvmStatic
    fun toLocalDateTime(value: String?): LocalDateTime? {
        // A malformed string throws a parse exception instead of yielding null.
        return value?.let { LocalDateTime.parse(it, formatter) }
    }

    @TypeConverter
    @JvmStatic
    fun fromLocalDateTime(date: LocalDateTime?): String? {
        return date?.format(formatter)
    }
}
