/*
 * Holds one user's data as a Parcelable model that mirrors UserDto: the companion's from and to
 * copy every field between the two forms, converting the nested icon, cover and professor info
 * through those types' own from and to. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, so a field added to one must be added to the other at the same
 * position. uid, displayIcon, isProfessor and isNameVerified are computed lazily on first access
 * from val fields. empty() builds a placeholder whose id is INVALID_UID, which isEmpty() detects.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.CoverDto
import com.mellatro.academia.io.http.dto.ProfessorInfoDto
import com.mellatro.academia.io.http.dto.UserDto
import com.mellatro.academia.io.http.dto.UserIconDto
import com.mellatro.academia.util.user.AcademiaUserManager

/**
 * Model for UserDto.
 */
data class User(
        private val id: Long?,
        private val user: Long?,
        val userName: String?,
        val password: String?,
        var mailAddress: String?,
        val displayName: String?,
        val displayNameEn: String?,
        val displayNameKana: String?,
        val displayTitle: String?,
        private val image: String?,
        val icon: UserIcon?,
        val coverImage: UserCover?,
        val temporary: Boolean?,
        val profile: String?,
        val proPicker: Boolean?,
        val professor: Boolean?,
        var paid: Boolean?,
        val nameVerified: Boolean?,
        val professorInfo: ProfessorInfo?
) : Parcelable {

    /**
     * True for the value from empty(), whose id is INVALID_UID.
     */
    fun isEmpty(): Boolean = id == INVALID_UID

    /**
     * Prefers id, then user, then INVALID_UID; for example id null and user 42 gives 42, and both
     * null gives -1. Lazy evaluation is stable because both sources are vals.
     */
    val uid: Long by lazy {
        id ?: user ?: INVALID_UID
    }

    /**
     * ユーザー画像に利用するURLを取得。
     * image・iconのURLがどちらも空の場合はnull
     */
    val displayIcon: String? by lazy {
        // A null or empty string counts as missing, so image "" with icon.url "a.png" yields
        // "a.png", and the icon URL is used only when image is missing.
        when {
            image.isNullOrEmpty().not() -> image
            icon?.url.isNullOrEmpty().not() -> icon?.url
            else -> null
        }
    }

    /**
     * Read on each call, so it follows later assignments to the var paid.
     */
    fun isPaid(): Boolean = this.paid == true

    /**
     * Computed once, which is stable because professor is a val; a null value counts as false.
     */
    val isProfessor: Boolean by lazy {
        this.professor == true
    }

    /**
     * Like isProfessor, null counts as false and the value is cached after the first read.
     */
    val isNameVerified: Boolean by lazy {
        this.nameVerified == true
    }

    /**
     * Returns false when the signed-in user has no id; otherwise it compares that id with uid, so
     * a user known only through the user field can still match.
     */
    fun isSelf(manager: AcademiaUserManager) = manager.authUser.id
            ?.let { authId -> authId == uid }
            ?: false

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nullable Long and Boolean fields go through writeValue, which records a type tag so that
     * null survives the round trip; the nested models are written as parcelables with the same
     * flags.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(this.id)
        dest.writeValue(this.user)
        dest.writeString(this.userName)
        dest.writeString(this.password)
        dest.writeString(this.mailAddress)
        dest.writeString(this.displayName)
        dest.writeString(this.displayNameEn)
        dest.writeString(this.displayNameKana)
        dest.writeString(this.displayTitle)
        dest.writeString(this.image)
        dest.writeParcelable(this.icon, flags)
        dest.writeParcelable(this.coverImage, flags)
        dest.writeValue(this.temporary)
        dest.writeString(this.profile)
        dest.writeValue(this.proPicker)
        dest.writeValue(this.professor)
        dest.writeValue(this.paid)
        dest.writeValue(this.nameVerified)
        dest.writeParcelable(this.professorInfo, flags)
    }

    /**
     * Reads back in exactly the order writeToParcel writes; each readValue result is cast to Long?
     * or Boolean?, so a stored null comes back as null.
     */
    constructor(source: Parcel) : this(
            source.readValue(Int::class.java.classLoader) as Long?,
            source.readValue(Int::class.java.classLoader) as Long?,
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readParcelable<UserIcon>(UserIcon::class.java.classLoader),
            source.readParcelable<UserCover>(UserIcon::class.java.classLoader),
            source.readValue(Boolean::class.java.classLoader) as Boolean?,
            source.readString(),
            source.readValue(Boolean::class.java.classLoader) as Boolean?,
            source.readValue(Boolean::class.java.classLoader) as Boolean?,
            source.readValue(Boolean::class.java.classLoader) as Boolean?,
            source.readValue(Boolean::class.java.classLoader) as Boolean?,
            source.readParcelable<ProfessorInfo>(ProfessorInfo::class.java.classLoader)
    )

    companion object {

        // Sentinel id used both by empty() and as the last fallback for uid.
        const val INVALID_UID = -1L

        // Android finds a Parcelable's CREATOR as a static field, which @JvmField provides instead
        // of a companion getter.
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User = User(source)
            override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
        }

        // For this placeholder, isEmpty() is true, uid is -1 and displayIcon is null because image
        // is empty and icon is null; temporary is true and every other flag is false.
        fun empty() = User(
                id = INVALID_UID,
                user = INVALID_UID,
                userName = "",
                password = "",
                mailAddress = "",
                displayName = "",
                displayNameEn = "",
                displayNameKana = "",
                displayTitle = "",
                image = "",
                icon = null,
                coverImage = null,
                temporary = true,
                profile = "",
                proPicker = false,
                professor = false,
                paid = false,
                nameVerified = false,
                professorInfo = null
        )

        // Fields are copied as is with no defaults, so DTO nulls stay null; nested DTOs are
        // converted only when present.
        fun from(dto: UserDto): User {
            return User(
                    id = dto.id,
                    user = dto.user,
                    userName = dto.userName,
                    password = dto.password,
                    mailAddress = dto.mailAddress,
                    displayName = dto.displayName,
                    displayNameEn = dto.displayNameEn,
                    displayNameKana = dto.displayNameKana,
                    displayTitle = dto.displayTitle,
                    image = dto.image,
                    icon = dto.icon?.let { model -> UserIcon.from(model) },
                    coverImage = dto.coverImage?.let { model -> UserCover.from(model) },
                    temporary = dto.temporary,
                    profile = dto.profile,
                    proPicker = dto.proPicker,
                    professor = dto.professor,
                    paid = dto.paid,
                    nameVerified = dto.nameVerified,
                    professorInfo = dto.professorInfo?.let { model -> ProfessorInfo.from(model) }
            )
        }

        // Reverses from, reading the private id, user and image fields, which the companion object
        // can access.
        @Suppress("unused")
        fun to(model: User): UserDto {
            return UserDto(
                    id = model.id,
                    user = model.user,
                    userName = model.userName,
                    password = model.password,
                    mailAddress = model.mailAddress,
                    displayName = model.displayName,
                    displayNameEn = model.displayNameEn,
                    displayNameKana = model.displayNameKana,
                    displayTitle = model.displayTitle,
                    image = model.image,
                    icon = model.icon?.let { model -> UserIcon.to(model) },
                    coverImage = model.coverImage?.let { model -> UserCover.to(model) },
                    temporary = model.temporary,
                    profile = model.profile,
                    proPicker = model.proPicker,
                    professor = model.professor,
                    paid = model.paid,
                    nameVerified = model.nameVerified,
                    professorInfo = model.professorInfo?.let { model -> ProfessorInfo.to(model) }
            )
        }
    }
}
