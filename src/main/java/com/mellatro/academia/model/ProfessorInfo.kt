/*
 * Describes a professor with text fields, images and social accounts, maps it to and from
 * ProfessorInfoDto through the element classes' own from and to, and parcels it field by field
 * with typed lists. An id of -1 marks the placeholder built by empty(), which isEmpty detects;
 * icon and cover pick URLs out of the images list.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.ProfessorInfoDto
import com.mellatro.academia.params.ProfessorImageType

data class ProfessorInfo(
    val id: Long,
    val description: String,
    val explanation: String,
    val images: List<ProfessorImage>,
    val snsAccounts: List<ProfessorSocialAccount>,
) : Parcelable {

    /**
     * Computed once on first access; true only when id equals INVALID_ID.
     */
    val isEmpty: Boolean by lazy {
        id == INVALID_ID
    }

    /**
     * Takes the first ICON image, so with images [COVER a, ICON b, ICON c] icon is b; null when
     * none match.
     */
    val icon: String? by lazy {
        images.find { it.type == ProfessorImageType.ICON }?.url
    }

    val cover: String? by lazy {
        images.find { it.type == ProfessorImageType.COVER }?.url
    }

    /**
     * Mirrors the order of writeToParcel; null strings or lists read back as empty values.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readString() ?: "",
        source.readString() ?: "",
        source.createTypedArrayList(ProfessorImage.CREATOR) ?: emptyList(),
        source.createTypedArrayList(ProfessorSocialAccount.CREATOR) ?: emptyList()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(description)
        dest.writeString(explanation)
        // Each element is written by its own writeToParcel and read back through that class's
        // CREATOR in the constructor.
        dest.writeTypedList(images)
        dest.writeTypedList(snsAccounts)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProfessorInfo> = object : Parcelable.Creator<ProfessorInfo> {
            override fun createFromParcel(source: Parcel): ProfessorInfo = ProfessorInfo(source)
            override fun newArray(size: Int): Array<ProfessorInfo?> = arrayOfNulls(size)
        }

        /**
         * A null snsAccounts in the DTO becomes an empty list, so to always sends a non-null list
         * back.
         */
        fun from(dto: ProfessorInfoDto) = ProfessorInfo(
            id = dto.id,
            description = dto.description,
            explanation = dto.explanation,
            images = dto.images.map { ProfessorImage.from(it) },
            snsAccounts = dto.snsAccounts?.map { ProfessorSocialAccount.from(it) } ?: emptyList()
        )

        fun to(model: ProfessorInfo) = ProfessorInfoDto(
            id = model.id,
            description = model.description,
            explanation = model.explanation,
            images = model.images.map { ProfessorImage.to(it) },
            snsAccounts = model.snsAccounts.map { ProfessorSocialAccount.to(it) }
        )

        /**
         * Uses INVALID_ID, so isEmpty is true for this instance.
         */
        fun empty() = ProfessorInfo(INVALID_ID, "", "", listOf(), listOf())
        private const val INVALID_ID = -1L
    }
}
