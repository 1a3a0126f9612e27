/*
 * Holds an optional amount and an optional currency, converts to and from PriceDto, and parcels
 * itself by writing the amount and then the currency ordinal, which the Parcel constructor reads
 * back in that same order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.PriceDto
import com.mellatro.academia.params.CurrencyType

data class Price(
    val amount: Long?,
    val currency: CurrencyType?,
) : Parcelable {

    /**
     * Both reads use readValue, so a null written for either field comes back as null rather than
     * as a default number.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        // The currency is parcelled as its ordinal, or null when absent
        source.readValue(Int::class.java.classLoader)?.let { CurrencyType.values()[it as Int] }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(amount)
        dest.writeValue(currency?.ordinal)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Price> = object : Parcelable.Creator<Price> {
            override fun createFromParcel(source: Parcel): Price = Price(source)
            override fun newArray(size: Int): Array<Price?> = arrayOfNulls(size)
        }

        /**
         * from and to copy both fields unchanged, so nulls pass through in either direction.
         */
        fun from(dto: PriceDto) = Price(
            amount = dto.amount,
            currency = dto.currency
        )
        fun to(model: Price) = PriceDto(
            amount = model.amount,
            currency = model.currency
        )
    }
}
