/*
 * Holds editable registration profile data, including the list of selectable sex options, and
 * converts it to and from NPRegisterProfileDto and through a Parcel. Two lazy views over sexes
 * serve a picker: the labels to show and the index of the current choice. A userId of -1 marks the
 * profile built by empty().
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.NPRegisterProfileDto

/**
 * NPRegisterProfile User について
 *
 *
 * NPRegisterProfile User Data
 *
 */
class NPRegisterProfile(
        val userId: Long,
        val mailAddress: String?,
        var firstName: String?,
        var lastName: String?,
        var company: String?,
        var birthYear: Int?,
        var birthMonth: Int?,
        var sex: String?,
        var title: String?,
        var sexes: List<LabelValue>?
) : Parcelable {
    val isEmpty: Boolean by lazy { userId == INVALID_UID }

    /**
     * Computed once on first read, so later changes to sex or sexes are not reflected. Example:
     * option values m and f with sex f give 1; a sex that matches no option gives -1 from
     * indexOf(null), and only a null sexes list gives 0.
     */
    val genderPosition: Int by lazy {
        sexes?.let { options ->
            val value = options.firstOrNull { it.value == sex }
            options.indexOf(value)
        } ?: 0
    }

    val genderLabelArray: List<String>? by lazy {
        // A null label becomes an empty string, so each position still lines up with the same
        // index in sexes.
        sexes?.map { it.label ?: "" }
    }

    /**
     * Reads in writeToParcel order; a null mailAddress comes back as an empty string, and the
     * birth fields use readValue so that null survives.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString().orEmpty(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as Int?,
            parcel.readValue(Int::class.java.classLoader) as Int?,
            parcel.readString(),
            parcel.readString(),
            parcel.createTypedArrayList(LabelValue.CREATOR),
    )

    companion object {
        private const val INVALID_UID = -1L

        fun empty(): NPRegisterProfile {
            return NPRegisterProfile(INVALID_UID, "", null, null, null, null, null, null, null, null)
        }

        fun from(dto: NPRegisterProfileDto): NPRegisterProfile {
            return NPRegisterProfile(dto.userId, dto.mailAddress, dto.firstName, dto.lastName, dto.company, dto.birthYear, dto.birthMonth, dto.sex, dto.title,
                    dto.sexes?.map {
                        LabelValue.from(it)
                    }
            )
        }

        fun to(model: NPRegisterProfile): NPRegisterProfileDto {
            return NPRegisterProfileDto(model.userId, model.mailAddress, model.firstName, model.lastName, model.company, model.birthYear, model.birthMonth, model.sex, model.title,
                    model.sexes?.map { LabelValue.to(it) }
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NPRegisterProfile> {
            override fun createFromParcel(parcel: Parcel): NPRegisterProfile {
                return NPRegisterProfile(parcel)
            }

            override fun newArray(size: Int): Array<NPRegisterProfile?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(userId)
        parcel.writeString(mailAddress)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(company)
        parcel.writeValue(birthYear)
        parcel.writeValue(birthMonth)
        parcel.writeString(sex)
        parcel.writeString(title)
        // A null sexes list is written as a marker that createTypedArrayList reads back as null.
        parcel.writeTypedList(sexes)
    }

    override fun describeContents(): Int = 0
}
