package com.mellatro.academia.util.json

import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * ISO 8601 の日時文字列と Date の変換
 */
object ISO8601Utils {
    private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

    /**
     * yyyy-MM-dd or yyyyMMdd, then optionally Thh:mm[:ss[.fraction]] and a zone (Z, ±hh, ±hhmm,
     * ±hh:mm). Without a zone the time is read as UTC.
     */
    private val PATTERN = Regex(
        "(\\d{4})-?(\\d{2})-?(\\d{2})(?:T(\\d{2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d+))?)?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?"
    ).toPattern()

    /**
     * Always UTC with a trailing Z, e.g. 2020-01-02T03:04:05.678Z (millis) or
     * 2020-01-02T03:04:05Z.
     */
    fun format(date: Date, millis: Boolean): String {
        val pattern = if (millis) "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" else "yyyy-MM-dd'T'HH:mm:ss'Z'"
        return SimpleDateFormat(pattern, Locale.US).apply { timeZone = UTC }.format(date)
    }

    /**
     * Parses from pos.index and moves pos.index past the date. Throws ParseException (and sets
     * pos.errorIndex) when no valid date starts there.
     */
    fun parse(date: String, pos: ParsePosition): Date {
        val matcher = PATTERN.matcher(date).region(pos.index, date.length)
        try {
            if (matcher.lookingAt()) {
                val zone = matcher.group(8)
                val calendar = GregorianCalendar(if (zone == null || zone == "Z") UTC else TimeZone.getTimeZone("GMT$zone"))
                calendar.isLenient = false
                calendar.clear()
                calendar.set(
                    matcher.group(1).toInt(), matcher.group(2).toInt() - 1, matcher.group(3).toInt(),
                    matcher.group(4)?.toInt() ?: 0, matcher.group(5)?.toInt() ?: 0, matcher.group(6)?.toInt() ?: 0
                )
                // Only the first three fraction digits count: ".5" is 500 ms, ".123456" is 123 ms.
                calendar.set(Calendar.MILLISECOND, matcher.group(7)?.padEnd(3, '0')?.substring(0, 3)?.toInt() ?: 0)
                val result = calendar.time
                pos.index = matcher.end()
                return result
            }
        } catch (e: IllegalArgumentException) {
            // Out-of-range fields (month 13, hour 25 ...) are rejected by the non-lenient calendar.
        }
        pos.errorIndex = pos.index
        throw ParseException("Not an ISO 8601 date: \"$date\"", pos.index)
    }
}
