/*
 * Event is the app-side model of an academia event. It is built from and turned back into EventDto
 * field by field, and it is passed between Android components as a Parcelable. From its fields it
 * derives display text, application flags, ownership checks and a calendar intent. Most derived
 * values are lazy vals read from vals, so each is computed once per instance, and changed data
 * needs a new Event. The parcel writer and the parcel constructor must keep the same field order.
 */
package com.mellatro.academia.model

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.provider.CalendarContract
import com.mellatro.academia.extension.FORMAT_HM
import com.mellatro.academia.extension.FORMAT_MD_JP
import com.mellatro.academia.extension.FORMAT_YMD_WEEK_FULL
import com.mellatro.academia.extension.epochMilli
import com.mellatro.academia.extension.formatWeek
import com.mellatro.academia.extension.toNum
import com.mellatro.academia.io.http.dto.EventDto
import com.mellatro.academia.params.Constants
import com.mellatro.academia.params.EventApplicationFormType
import com.mellatro.academia.params.EventApplicationStatusType
import com.mellatro.academia.params.EventImageType
import com.mellatro.academia.params.EventStatusType
import com.mellatro.academia.ui.event.data.EventFooterType
import com.mellatro.academia.util.user.AcademiaUserManager
import org.threeten.bp.LocalDateTime

/**
 * Every property is nullable, so any field missing from the DTO stays null here, and each derived
 * value below decides its own fallback.
 */
data class Event(
        val id: Long?,
        val status: EventStatusType?,
        val title: String?,
        val description: String?,
        val address: String?,
        val venue: String?,
        val latLng: LatLng?,
        val startDate: LocalDateTime?,
        val endDate: LocalDateTime?,
        val application: EventApplication?,
        val applicationStats: EventApplicationStats?,
        val labelName: String?,
        val label: String?,
        val forms: List<EventApplicationForm>?,
        val speakers: List<EventSpeaker>?,
        val owners: List<EventOwner>?,
        val images: List<EventImage>?,
        val participants: List<User>?,
        val discussionCount: Int?,
        val commentCount: Int?,
        val version: Long?
) : Parcelable {

    companion object {
        /**
         * Each nested DTO is converted by its own model's from. A null nested object or list stays
         * null rather than becoming empty, which the flags below rely on.
         */
        fun from(dto: EventDto): Event {
            return Event(
                    id = dto.id,
                    status = dto.status,
                    title = dto.title,
                    description = dto.description,
                    address = dto.address,
                    venue = dto.venue,
                    latLng = dto.latLng?.let { LatLng.from(it) },
                    startDate = dto.startDate,
                    endDate = dto.endDate,
                    application = dto.application?.let { EventApplication.from(it) },
                    applicationStats = dto.applicationStats?.let { EventApplicationStats.from(it) },
                    labelName = dto.labelName,
                    label = dto.label,
                    forms = dto.forms?.map { EventApplicationForm.from(it) },
                    speakers = dto.speakers?.map { EventSpeaker.from(it) },
                    owners = dto.owners?.map { EventOwner.from(it) },
                    images = dto.images?.map { EventImage.from(it) },
                    participants = dto.participants?.map { User.from(it) },
                    discussionCount = dto.discussionCount,
                    commentCount = dto.commentCount,
                    version = dto.version)
        }

        /**
         * Mirrors from field for field, so a DTO converted to an Event and back carries the same
         * data.
         */
        fun to(model: Event): EventDto {
            return EventDto(
                    id = model.id,
                    status = model.status,
                    title = model.title,
                    description = model.description,
                    address = model.address,
                    venue = model.venue,
                    latLng = model.latLng?.let { LatLng.to(it) },
                    startDate = model.startDate,
                    endDate = model.endDate,
                    application = model.application?.let { EventApplication.to(it) },
                    applicationStats = model.applicationStats?.let { EventApplicationStats.to(it) },
                    labelName = model.labelName,
                    label = model.label,
                    forms = model.forms?.map { EventApplicationForm.to(it) },
                    speakers = model.speakers?.map { EventSpeaker.to(it) },
                    owners = model.owners?.map { EventOwner.to(it) },
                    images = model.images?.map { EventImage.to(it) },
                    participants = model.participants?.map { User.to((it)) },
                    discussionCount = model.discussionCount,
                    commentCount = model.commentCount,
                    version = model.version
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Event> = object : Parcelable.Creator<Event> {
            override fun createFromParcel(source: Parcel): Event = Event(source)
            override fun newArray(size: Int): Array<Event?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Boxed values use readValue so
     * that a written null comes back as null, not 0. Status arrives as the enum ordinal Int
     * written by writeToParcel, so reordering EventStatusType's constants changes how parcels
     * already in flight are read back.
     */
    constructor(source: Parcel) : this(
            source.readValue(Long::class.java.classLoader) as Long?,
            (source.readValue(Int::class.java.classLoader) as Int?)
                    ?.let { EventStatusType.of(it) },
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readParcelable<LatLng>(LatLng::class.java.classLoader),
            source.readSerializable() as LocalDateTime?,
            source.readSerializable() as LocalDateTime?,
            source.readValue(EventApplication::class.java.classLoader) as EventApplication?,
            source.readValue(EventApplicationStats::class.java.classLoader) as EventApplicationStats?,
            source.readString(),
            source.readString(),
            source.createTypedArrayList(EventApplicationForm.CREATOR),
            source.createTypedArrayList(EventSpeaker.CREATOR),
            source.createTypedArrayList(EventOwner.CREATOR),
            source.createTypedArrayList(EventImage.CREATOR),
            source.createTypedArrayList(User.CREATOR),
            source.readValue(Int::class.java.classLoader) as Int?,
            source.readValue(Int::class.java.classLoader) as Int?,
            source.readValue(Long::class.java.classLoader) as Long?)

    /**
     * isBefore is strict, so an event starting exactly at the cutoff second still uses its own
     * images.
     */
    private val useForceDefaultImage: Boolean by lazy {
        // 2019.01.30 23:59:59より前に開始するイベント（開始日時なしを含む）は強制的にNoImage画像を表示させる
        startDate?.isBefore(LocalDateTime.of(2019, 1, 30, 23, 59, 59))
                ?: true
    }

    /**
     * When images are used, the first image typed COVER wins. If there are no images or none is a
     * cover, the result is null.
     */
    val coverImageUrl: String? by lazy {
        if (useForceDefaultImage) {
            "https://static.example/events/images/noimage/thumbnail@3x.png"
        } else {
            images
                    ?.firstOrNull { it.type == EventImageType.COVER }
                    ?.url
        }
    }

    /**
     * A missing application counts as NONE, so every status flag below is false for an event the
     * user has not applied to.
     */
    private val applicationStatus get() = application?.status ?: EventApplicationStatusType.NONE

    /**
     * True if any form is a lottery, even when other forms are not. Null forms give false.
     */
    private val isLottery by lazy {
        forms?.any { it.type == EventApplicationFormType.LOTTERY } ?: false
    }

    val isReserved by lazy {
        applicationStatus == EventApplicationStatusType.RESERVED
    }

    /**
     * isWaiting and isWaitingLottery split the WAITING status by isLottery, so at most one of them
     * is true.
     */
    val isWaiting by lazy {
        !isLottery && applicationStatus == EventApplicationStatusType.WAITING
    }

    val isWaitingLottery by lazy {
        isLottery && applicationStatus == EventApplicationStatusType.WAITING
    }

    val isApplicant by lazy {
        isReserved || isWaiting || isWaitingLottery
    }

    fun isActive() = status == EventStatusType.ACTIVE

    val isArchived by lazy {
        status == EventStatusType.ARCHIVE
    }

    /**
     * Only the first form is consulted. Null forms, an empty list or a null applicable all give
     * false. A REVOKED application blocks applying even when the form allows it.
     */
    private val isApplicable by lazy {
        forms
                ?.firstOrNull()
                ?.applicable == true && applicationStatus != EventApplicationStatusType.REVOKED
    }

    /**
     * Same rule as isApplicable, but using the first form's cancellable flag.
     */
    val isCancellable by lazy {
        forms?.
                firstOrNull()
                ?.cancellable == true && applicationStatus != EventApplicationStatusType.REVOKED
    }

    /**
     * Only an exact remainings of 0 counts as full. Missing stats compare null to 0 and give
     * false.
     */
    val isFullCapacity: Boolean by lazy {
        applicationStats?.remainings == 0
    }

    /**
     * Speakers without a user or display name are skipped. An empty speaker list gives an empty
     * string, while a null list gives null.
     */
    val speakerStr: String? by lazy {
        speakers?.mapNotNull { it.user?.displayName }?.joinToString("・")
    }

    /**
     * Missing applicants or capacity default to 1, so missing stats give 1.0. With 30 applicants
     * and capacity 40 the rate is 0.75, which is compared against the border constant. The
     * division is in floats, so a capacity of 0 gives Infinity when applicants are positive and
     * NaN (always false) when applicants are 0.
     */
    val needShowApplicationCount: Boolean by lazy {
        (applicationStats?.applicants ?: 1).toFloat() / (applicationStats?.capacity
                ?: 1) >= Constants.EVENT_APPLICATION_RATE_BORDER.toFloat()
    }

    /**
     * Owners and speakers always have authority. Other users have it only once their application
     * is RESERVED.
     */
    fun hasAuthority(manager: AcademiaUserManager): Boolean {
        return isOwnEvent(manager) || isReserved
    }

    fun isOwnEvent(manager: AcademiaUserManager): Boolean {
        return isOwner(manager) || isSpeaker(manager)
    }

    /**
     * An owner matches when their user uid, converted with toNum, equals the signed-in user's id.
     */
    private fun isOwner(manager: AcademiaUserManager): Boolean {
        return owners?.any {
            it.user?.uid.toNum() == manager.authUser.id
        } ?: false
    }

    private fun isSpeaker(manager: AcademiaUserManager): Boolean {
        return speakers?.any {
            it.user?.uid.toNum() == manager.authUser.id
        } ?: false
    }

    /**
     * Sums the capacity of every form, with a null capacity counting as 0. No forms gives 0.
     */
    val capacity: Int by lazy {
        forms?.sumBy { it.capacity ?: 0 } ?: 0
    }

    /**
     * The first true branch wins, so order matters. A reserved user gets TICKET even when the
     * first form is no longer applicable. Lottery events never reach WAITING_APPLICABLE. For
     * example, a non-lottery applicable form with status NONE and 0 remainings gives
     * WAITING_APPLICABLE.
     */
    val footerType: EventFooterType by lazy {
        when {
            isArchived -> {
                EventFooterType.GONE
            }
            isReserved -> {
                EventFooterType.TICKET
            }
            isWaiting -> {
                EventFooterType.WAITING_CANCEL
            }
            isWaitingLottery -> {
                EventFooterType.WAITING_LOTTERY
            }
            !isApplicable -> {
                EventFooterType.OVER
            }
            isLottery -> {
                EventFooterType.LOTABLE
            }
            isFullCapacity -> {
                EventFooterType.WAITING_APPLICABLE
            }
            else -> {
                EventFooterType.APPLICABLE
            }
        }
    }

    /**
     * Shows only the time of day of start and end, with no date.
     */
    val formattedStartEndText: String by lazy {
        "${startDate?.format(FORMAT_HM)}〜${endDate?.format(FORMAT_HM)}"
    }

    val formattedStartText: String by lazy {
        "${startDate?.format(FORMAT_YMD_WEEK_FULL)}〜"
    }

    /**
     * Puts the start's month-day and weekday before the time range from formattedStartEndText.
     */
    val formattedApplicationDateText: String by lazy {
        "${startDate?.format(FORMAT_MD_JP)}${startDate?.formatWeek()} $formattedStartEndText"
    }

    override fun describeContents(): Int = 0

    /**
     * The write order here is the contract for the parcel constructor, so adding or moving a field
     * means changing both in the same order. application and stats go through writeValue, which
     * needs them to be types Parcel can write, such as Parcelable.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeValue(id)
            writeValue(status?.ordinal)
            writeString(title)
            writeString(description)
            writeString(address)
            writeString(venue)
            writeParcelable(latLng, flags)
            writeSerializable(startDate)
            writeSerializable(endDate)
            writeValue(application)
            writeValue(applicationStats)
            writeString(labelName)
            writeString(label)
            writeTypedList(forms)
            writeTypedList(speakers)
            writeTypedList(owners)
            writeTypedList(images)
            writeTypedList(participants)
            writeValue(discussionCount)
            writeValue(commentCount)
            writeValue(version)
        }
    }

    /**
     * Uses id!!, so the first access on an event with a null id throws.
     */
    val webUrl: String by lazy {
        "https://site.example/events/${id!!}"
    }

    /**
     * Builds an ACTION_EDIT intent with the calendar event MIME type so a calendar app can prefill
     * a new entry. Begin and end times are added only when the matching date exists. The
     * description appends the event page link built from id without !!, so a null id does not
     * throw here.
     */
    val calendar: Intent by lazy {
        Intent(Intent.ACTION_EDIT).apply {
            type = "vnd.android.cursor.item/event"
            putExtra(CalendarContract.Events.TITLE,
                    title)
            putExtra(CalendarContract.Events.DESCRIPTION,
                    "$description \n https://site.example/events/$id")
            putExtra(CalendarContract.Events.EVENT_LOCATION,
                    address)
            putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY,
                    false)
            startDate?.let {
                putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                        it.epochMilli())
            }
            endDate?.let {
                putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                        it.epochMilli())
            }
        }
    }
}
