/*
 * Holds one favorite entry with its speakers and images, converts it to and from FavoriteDto, and
 * carries it through Android Parcels. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them (id, type ordinal, contentId, title, speakers, images), so both must
 * change together. empty() builds a placeholder with id -1, which isEmpty detects.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.FavoriteDto
import com.mellatro.academia.params.FavoriteImageType
import com.mellatro.academia.params.FavoriteType

data class Favorite(
  val id: Long,
  val type: FavoriteType,
  val contentId: Long,
  val title: String,
  val speakers: List<User>,
  val images: List<FavoriteImage>
) : Parcelable {

  /**
   * Lazy values are computed once on first access, which holds because every constructor field is
   * immutable.
   */
  val isEmpty: Boolean by lazy {
    id == INVALID_ID
  }

  /**
   * The first THUMBNAIL_S image wins if there are several. The value is null when there is none.
   */
  val thumbnailSmall: String? by lazy {
    images.firstOrNull { image -> image.type == FavoriteImageType.THUMBNAIL_S }?.url
  }

  val thumbnailLarge: String? by lazy {
    images.firstOrNull { image -> image.type == FavoriteImageType.THUMBNAIL_L }?.url
  }

  /**
   * Names are joined with "・". For example, speakers named "A", null and "B" give "A・B", and an
   * empty speaker list gives "".
   */
  val realSpeakers: String by lazy {
    if (speakers.isNotEmpty()) {
      speakers.mapNotNull { it.displayName }.joinToString("・")
    } else {
      ""
    }
  }

  /**
   * The type is restored by array index, so the writer and reader need the same FavoriteType
   * order. An out-of-range ordinal throws.
   */
  constructor(source: Parcel) : this(
    source.readLong(),
    FavoriteType.values()[source.readInt()],
    source.readLong(),
    source.readString() ?: "",
    source.createTypedArrayList(User.CREATOR) ?: emptyList(),
    source.createTypedArrayList(FavoriteImage.CREATOR) ?: emptyList()
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeLong(id)
    writeInt(type.ordinal)
    writeLong(contentId)
    writeString(title)
    writeTypedList(speakers)
    writeTypedList(images)
  }

  companion object {
    private const val INVALID_ID = -1L

    @JvmField
    val CREATOR: Parcelable.Creator<Favorite> = object : Parcelable.Creator<Favorite> {
      override fun createFromParcel(source: Parcel): Favorite = Favorite(source)
      override fun newArray(size: Int): Array<Favorite?> = arrayOfNulls(size)
    }

    /**
     * contentId also uses -1, but only id is checked by isEmpty.
     */
    fun empty(): Favorite = Favorite(
      INVALID_ID,
      FavoriteType.UNKNOWN,
      INVALID_ID,
      "",
      emptyList(),
      emptyList()
    )

    fun from(dto: FavoriteDto) = Favorite(
      dto.id,
      dto.type,
      dto.contentId,
      dto.title,
      dto.speakers.map { User.from(it) },
      dto.images.map { FavoriteImage.from(it) }
    )

    fun to(model: Favorite) = FavoriteDto(
      model.id,
      model.type,
      model.contentId,
      model.title,
      model.speakers.map { User.to(it) },
      model.images.map { FavoriteImage.to(it) }
    )
  }
}
