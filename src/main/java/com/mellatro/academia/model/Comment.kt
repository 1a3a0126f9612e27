package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.CommentDto
import org.threeten.bp.ZonedDateTime

data class Comment(
    val id: Long?,
    val message: String?,
    val commentedAt: ZonedDateTime?,
    val user: User?,
    val reactions: List<Reaction>?
) : Parcelable {

    /**
     * A copy whose reaction with the same symbol is replaced by the given one; others keep their
     * place.
     */
    fun update(reaction: Reaction) =
        copy(reactions = reactions?.map { if (it.symbol == reaction.symbol) reaction else it })

    /**
     * Reads in writeToParcel's order; null values survive the round trip.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readString(),
        source.readSerializable() as ZonedDateTime?,
        source.readParcelable<User>(User::class.java.classLoader),
        source.createTypedArrayList(Reaction.CREATOR)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(id)
        writeString(message)
        writeSerializable(commentedAt)
        writeParcelable(user, flags)
        writeTypedList(reactions)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Comment> = object : Parcelable.Creator<Comment> {
            override fun createFromParcel(source: Parcel): Comment = Comment(source)
            override fun newArray(size: Int): Array<Comment?> = arrayOfNulls(size)
        }

        // Placeholder with no id, so id-based actions on it do nothing.
        fun empty() = Comment(null, "", null, null, emptyList())

        fun from(dto: CommentDto) = Comment(
            id = dto.id,
            message = dto.message,
            commentedAt = dto.commentedAt,
            user = dto.user?.let { User.from(it) },
            reactions = dto.reactions?.map { Reaction.from(it) }
        )
    }
}
