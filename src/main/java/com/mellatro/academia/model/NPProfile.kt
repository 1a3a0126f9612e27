/*
 * Holds a user's MellaTro profile together with the choice lists for sex and job category, and
 * converts it to and from NPProfileDto and a Parcel. Apart from userId and userName every field is
 * var, so the position and label getters read the current sex and jobCategory on each call.
 * isEmpty is lazy but safe to cache, because userId never changes. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.NPProfileDto

/**
 * MellaTro profile of the signed-in user, edited in place by the profile screen.
 */
class NPProfile(
        val userId: Long,
        val userName: String?,
        var firstName: String?,
        var lastName: String?,
        var company: String?,
        var title: String?,
        var profile: String?,
        var sex: String?,
        var birthYear: Int?,
        var birthMonth: Int?,
        var jobCategory: String?,
        var sexes: List<LabelValue>?,
        var jobCategories: List<LabelValue>?,
        var coverPath: String?
) : Parcelable {

    /**
     * True when userId is INVALID_UID (-1), as in empty().
     */
    val isEmpty: Boolean by lazy { userId == INVALID_UID }

    /**
     * The getters below follow the current sex and jobCategory. A position is -1 when the value
     * matches no entry, and genderPosition is 0 when sexes is null.
     */
    val genderPosition: Int
        get() = sexes?.indexOfFirst { it.value == sex } ?: 0

    /**
     * Lists labels in the same order as sexes; a null label becomes an empty string so the indices
     * still line up with genderPosition.
     */
    val genderLabelArray: List<String>?
        get() = sexes?.map { it.label ?: "" }

    /**
     * First entry whose value equals sex; null when nothing matches or sexes is null.
     */
    val genderLabelValue: LabelValue?
        get() = sexes?.firstOrNull { it.value == sex }

    /**
     * Unlike genderPosition this is null, not 0, when jobCategories is null; -1 when no entry
     * matches.
     */
    val jobCategoryPosition: Int?
        get() = jobCategories?.indexOfFirst { it.value == jobCategory }

    /**
     * First entry whose value equals jobCategory, or null.
     */
    val jobCategoryLabelValue: LabelValue?
        get() = jobCategories?.firstOrNull { it.value == jobCategory }

    /**
     * Read order must match writeToParcel; birthYear and birthMonth keep null through writeValue.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as Int?,
            parcel.readValue(Int::class.java.classLoader) as Int?,
            parcel.readString(),
            parcel.createTypedArrayList(LabelValue.CREATOR),
            parcel.createTypedArrayList(LabelValue.CREATOR),
            parcel.readString()
    )

    companion object {
        // isEmpty compares userId with this value.
        private const val INVALID_UID = -1L

        // Every field but userId is null, so genderPosition gives 0 and the other getters give
        // null.
        fun empty(): NPProfile {
            return NPProfile(INVALID_UID, null, null, null, null, null, null, null, null, null, null, null, null, null)
        }

        // Copies the fields one for one by position; the choice lists go through LabelValue.from,
        // and a null list stays null.
        fun from(dto: NPProfileDto): NPProfile {
            return NPProfile(dto.userId, dto.userName, dto.firstName, dto.lastName, dto.company, dto.title, dto.profile,
                    dto.sex, dto.birthYear, dto.birthMonth, dto.jobCategory,
                    dto.sexes?.map { LabelValue.from(it) },
                    dto.jobCategories?.map { LabelValue.from(it) },
                    dto.coverPath
            )
        }

        // Mirror of from(): both argument lists follow the NPProfileDto constructor by position,
        // so a change to the DTO must be made in both.
        fun to(model: NPProfile): NPProfileDto {
            return NPProfileDto(model.userId, model.userName, model.firstName, model.lastName, model.company, model.title, model.profile,
                    model.sex, model.birthYear, model.birthMonth, model.jobCategory,
                    model.sexes?.map { LabelValue.to(it) },
                    model.jobCategories?.map { LabelValue.to(it) },
                    model.coverPath
            )
        }

        // @JvmField makes CREATOR a static field, which Parcel looks up by that exact name.
        @JvmField
        val CREATOR = object : Parcelable.Creator<NPProfile> {
            override fun createFromParcel(parcel: Parcel): NPProfile {
                return NPProfile(parcel)
            }

            override fun newArray(size: Int): Array<NPProfile?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The order here must match the Parcel constructor; a field added to one side must go in the
     * other at the same place.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(userId)
        parcel.writeString(userName)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(company)
        parcel.writeString(title)
        parcel.writeString(profile)
        parcel.writeString(sex)
        // writeValue tags the type, so a null year or month comes back as null, which writeInt
        // could not do.
        parcel.writeValue(birthYear)
        parcel.writeValue(birthMonth)
        parcel.writeString(jobCategory)
        // writeTypedList writes -1 for a null list, and createTypedArrayList turns that back into
        // null.
        parcel.writeTypedList(sexes)
        parcel.writeTypedList(jobCategories)
        parcel.writeString(coverPath)
    }

    override fun describeContents(): Int = 0
}
