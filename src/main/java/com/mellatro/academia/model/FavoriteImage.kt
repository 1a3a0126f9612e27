/*
 * Pairs an image type with its URL, maps it to and from FavoriteImageDto, and parcels it as the
 * type ordinal followed by the URL.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.FavoriteImageDto
import com.mellatro.academia.params.FavoriteImageType

data class FavoriteImage(
  val type: FavoriteImageType,
  val url: String
) : Parcelable {
  /**
   * The fields are read in write order. A null URL becomes "", and a bad ordinal throws.
   */
  constructor(source: Parcel) : this(
    FavoriteImageType.values()[source.readInt()],
    source.readString() ?: ""
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeInt(type.ordinal)
    writeString(url)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<FavoriteImage> = object : Parcelable.Creator<FavoriteImage> {
      override fun createFromParcel(source: Parcel): FavoriteImage = FavoriteImage(source)
      override fun newArray(size: Int): Array<FavoriteImage?> = arrayOfNulls(size)
    }

    /**
     * The DTO type string is turned into the enum by FavoriteImageType.of, while to() writes back
     * the enum's name.
     */
    fun from(dto: FavoriteImageDto) = FavoriteImage(FavoriteImageType.of(dto.type), dto.url)

    fun to(model: FavoriteImage) = FavoriteImageDto(model.type.name, model.url)
  }
}
