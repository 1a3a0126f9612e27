/*
 * Wraps a nullable token, maps it to and from FirebaseSettingsDto, and parcels it as a single
 * string.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.FirebaseSettingsDto

data class FirebaseSettings(
  val token: String?
) : Parcelable {
  /**
   * A token written as null is read back as null, because writeString and readString keep null
   * values.
   */
  constructor(source: Parcel) : this(source.readString())

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(token)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<FirebaseSettings> = object : Parcelable.Creator<FirebaseSettings> {
      override fun createFromParcel(source: Parcel) = FirebaseSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<FirebaseSettings>(size)
    }

    fun from(dto: FirebaseSettingsDto) = FirebaseSettings(dto.token)

    fun to(model: FirebaseSettings) = FirebaseSettingsDto(model.token)
  }
}
