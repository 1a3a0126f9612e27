/*
 * Room type converters that store ZonedDateTime as ISO offset date-time text; null maps to null in
 * both directions.
 */
package com.mellatro.academia.io.persistence.database.conveter

import androidx.room.TypeConverter
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

object ZonedDateTimeConverter {
    /**
     * This formatter keeps only the offset, so a region zone is stored as its offset and reads
     * back as a fixed-offset zone.
     */
    private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    @TypeConverter
    @JvmStatic
    fun toZonedDateTime(value: String?): ZonedDateTime? {
        return when (value) {
            null -> null
            else -> return ZonedDateTime.parse(value, formatter)
        }
    }

    @TypeConverter
    @JvmStatic
    fun fromZonedDateTime(date: ZonedDateTime?): String? {
        return date?.format(formatter)
    }
}
