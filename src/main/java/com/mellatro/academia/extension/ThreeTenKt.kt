/*
 * Date-time formatting and comparison helpers built on the ThreeTen backport. Shared
 * DateTimeFormatter constants hold the patterns, and each LocalDateTime extension applies one of
 * them or joins two. ZonedDateTime values are first moved to the system default zone so they can
 * be formatted and compared with LocalDateTime.now(). formatElapsed turns the gap to now into a
 * relative phrase from string resources and falls back to a dated label once a day has passed.
 */
package com.mellatro.academia.extension

import android.content.Context
import com.mellatro.academia.R
import java.util.Locale
import kotlin.math.floor
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.chrono.ChronoLocalDateTime
import org.threeten.bp.format.DateTimeFormatter

val FORMAT_YMD_JP: DateTimeFormatter
	= DateTimeFormatter.ofPattern("u年M月d日")

val FORMAT_YM_JP: DateTimeFormatter
        = DateTimeFormatter.ofPattern("u年M月")

val FORMAT_MD_JP: DateTimeFormatter
	= DateTimeFormatter.ofPattern("M月d日")

val FORMAT_MD: DateTimeFormatter
	= DateTimeFormatter.ofPattern("M/d")

/**
 * Carries its own leading space and parentheses, so formatYmdWeek and formatMdWeek, which also
 * join with " ", leave two spaces before the weekday.
 */
val FORMAT_WEEK: DateTimeFormatter
	= DateTimeFormatter.ofPattern(" (E)", Locale.JAPANESE)

/**
 * Locale.ENGLISH makes the "a" field read AM or PM; FORMAT_A_YMDHM sets no locale, so its marker
 * follows the device default locale.
 */
val FORMAT_A_MDHM: DateTimeFormatter
	= DateTimeFormatter.ofPattern("M/dd a h:mm", Locale.ENGLISH)

val FORMAT_A_YMDHM: DateTimeFormatter
	= DateTimeFormatter.ofPattern("u年M月d日 a h:mm")

val FORMAT_A_HM: DateTimeFormatter
    = DateTimeFormatter.ofPattern("a h:mm", Locale.ENGLISH)

val FORMAT_MDHM: DateTimeFormatter
	= DateTimeFormatter.ofPattern("MM/dd HH:mm")

val FORMAT_HM: DateTimeFormatter
    = DateTimeFormatter.ofPattern("HH:mm")

val FORMAT_YMD_FULL: DateTimeFormatter
	= DateTimeFormatter.ofPattern("u/MM/dd")

val FORMAT_YMD_WEEK: DateTimeFormatter
	= DateTimeFormatter.ofPattern("u年M月d日 (E)", Locale.JAPANESE)

val FORMAT_YMD_WEEK_FULL: DateTimeFormatter
	= DateTimeFormatter.ofPattern("u年M月d日 (E) HH:mm ~", Locale.JAPANESE)

fun ZonedDateTime.epochSecond() = toInstant().epochSecond

/**
 * ZonedDateTimeエクステンション
 */
fun ZonedDateTime.formatElapsed(context: Context): String {
    // Moving to the system zone keeps the same instant, so the resulting local time is comparable
    // with the LocalDateTime.now() used by the LocalDateTime overload.
    val zoned = this.withZoneSameInstant(ZoneId.systemDefault())
    return zoned.toLocalDateTime().formatElapsed(context)
}

/**
 * システムデフォルトのタイムゾーンのLocalDateTimeへ変換
 */
fun ZonedDateTime.toSystemDefault(): LocalDateTime {
    return ZonedDateTime.ofInstant(
        this.toInstant(),
        ZoneId.of(ZoneOffset.systemDefault().id)
    ).toLocalDateTime()
}

/**
 * LocalDateTimeエクステンション
 */
fun LocalDateTime.formatYmdWeekFull(): String {
    return this.format(FORMAT_YMD_WEEK_FULL)
}

fun LocalDateTime.formatYmdWeekJp(): String {
    return this.format(FORMAT_YMD_WEEK)
}

fun LocalDateTime.formatYmdhm(): String {
    return this.format(FORMAT_A_YMDHM)
}

fun LocalDateTime.formatYmd(): String {
    return this.format(FORMAT_YMD_JP)
}

fun LocalDateTime.formatYm(): String {
    return this.format(FORMAT_YM_JP)
}

fun LocalDateTime.formatMd(): String {
    return this.format(FORMAT_MD)
}

fun LocalDateTime.formatWeek(): String {
    return this.format(FORMAT_WEEK)
}

fun LocalDateTime.formatMdhm(): String {
    return this.format(FORMAT_MDHM)
}

fun LocalDateTime.formatHm(): String {
    return this.format(FORMAT_HM)
}

fun LocalDateTime.formatYmdFull(): String {
    return this.format(FORMAT_YMD_FULL)
}

fun LocalDateTime.formatYmdWeek(): String {
    return this.format(FORMAT_YMD_JP) + " " + formatWeek()
}

fun LocalDateTime.formatMdWeek(): String {
    return this.format(FORMAT_MD_JP) + " " + formatWeek()
}

fun LocalDateTime.formatEventDueDate(): String {
    return this.format(FORMAT_A_MDHM)
}

fun LocalDateTime.formatEventLotteryApplicationDueDate(): String {
    return this.format(FORMAT_YMD_FULL)
}

fun LocalDateTime.formatEventCancelDueDate(): String {
    return this.format(FORMAT_YMD_JP) + " " + this.format(FORMAT_A_HM)
}

fun LocalDateTime.formatEventLotteryDueDate(): String {
    return this.format(FORMAT_YMD_JP)
}

fun LocalDateTime.isPast(): Boolean {
    return this.isBefore(ChronoLocalDateTime.from(LocalDateTime.now()))
}

/**
 * The offset is the one in force now, not at this date-time, so a value on the other side of a
 * daylight-saving change is converted with today's offset.
 */
fun LocalDateTime.epochMilli(): Long {
    return this
        .toInstant(OffsetDateTime.now().offset)
        .toEpochMilli()
}

/**
 * 現在時刻に合わせて適切なフォーマッタで文字列へ変換
 * 5秒未満：「たった今」
 * 1分未満：「◯秒前」
 * 1時間未満：「◯分前」
 * 24時間未満：「◯時間前」
 * 24時間以上：YMD_WEEK
 */
fun LocalDateTime.formatElapsed(context: Context): String {
    val now = LocalDateTime.now()
    // A future time gives a negative duration, which falls under the first branch and shows
    // just_now.
    val duration = Duration.between(this, now)
    val seconds = duration.seconds
    return when {
        seconds < 5 -> context.getString(R.string.just_now)
        seconds < 60 -> context.getString(R.string.sec_ago, floor(seconds.toDouble()).toInt())
        // Whole seconds are divided as a double and floored, e.g. 125 seconds gives 2.08 and shows
        // 2 minutes; 7300 seconds likewise gives 2 hours in the next branch.
        seconds < 3600 -> context.getString(R.string.min_ago, floor(seconds / 60.toDouble()).toInt())
        seconds < 86400 -> context.getString(R.string.hour_ago, floor(seconds / 3600.toDouble()).toInt())
        else -> formatYmdWeekJp()
    }
}
