package com.mellatro.academia.io.persistence.database.conveter

import androidx.room.TypeConverter
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

object LocalDateTimeConverter {
    private val formatter: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /**
     * A null column value maps to null. Non-null strings must carry an offset, which is parsed and
     * then dropped.
     */
    @TypeConverter
    @JvmStatic
    fun toZonedDateTime(value: String?): LocalDateTime? {
        return value?.let { LocalDateTime.parse(it, formatter) }
    }

    @TypeConverter
    @JvmStatic
    fun fromZonedDateTime(date: LocalDateTime?): String? {
        return date?.format(formatter)
    }
}
