/*
 * Holds a coordinate pair where either part may be missing. It converts to and from LatLngDto,
 * parcels itself, and builds two things for display: a static map image URL and a geo intent aimed
 * at the Google Maps app.
 */
package com.mellatro.academia.model

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.LatLngDto

data class LatLng(
    val latitude: Double?,
    val longitude: Double?
): Parcelable {

    /**
     * readValue is used instead of readDouble so that a null coordinate survives the round trip.
     * The order matches writeToParcel: latitude, then longitude.
     */
    constructor(source: Parcel) : this(
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readValue(Double::class.java.classLoader) as Double?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(latitude)
        dest.writeValue(longitude)
    }

    override fun describeContents() = 0

    /**
     * Null unless both coordinates are set. The same pair is used both as the map centre and as
     * the marker.
     */
    val mapImage: String? by lazy {
        if (latitude != null && longitude != null) {
            "https://maps.googleapis.com/maps/api/staticmap?center=$latitude,$longitude&zoom=18&size=600x300&scale=2&markers=$latitude,$longitude&format=png8&key=YOUR_GOOGLE_MAPS_API_KEY"
        } else {
            null
        }
    }

    fun getMapIntent(query: String? = null): Intent {
        // For example, latitude 1.5, longitude 2.0 and query "cafe" give geo:1.5,2.0?q=cafe. An
        // empty query is treated like no query, and Uri.encode escapes characters such as spaces.
        val uriStr =
            if (query.isNullOrEmpty()) {
                "geo:${latitude},${longitude}"
            } else {
                "geo:${latitude},${longitude}?q=${Uri.encode(query)}"
            }
        // setPackage makes the intent resolve only to the Google Maps app, so no other map app can
        // handle it.
        return Intent(Intent.ACTION_VIEW, Uri.parse(uriStr))
            .setPackage("com.google.android.apps.maps")

    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(source: Parcel): LatLng =
                LatLng(source)
            override fun newArray(size: Int): Array<LatLng?> =
                arrayOfNulls(size)
        }

        fun from(dto: LatLngDto): LatLng {
            return LatLng(
                dto.latitude,
                dto.longitude
            )
        }

        fun to(model: LatLng): LatLngDto {
            return LatLngDto(
                model.latitude,
                model.longitude
            )
        }
    }
}
