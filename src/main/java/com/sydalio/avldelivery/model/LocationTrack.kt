/*
 * Carries five Int readings that Android can pass between components as a Parcelable.
 * writeToParcel writes the fields in a fixed order. CREATOR rebuilds the object through the
 * private Parcel constructor, which reads them back in that same order.
 */
package com.sydalio.avldelivery.model

import android.os.Parcel
import android.os.Parcelable

class LocationTrack(
    val CellId: Int,
    val Lac: Int,
    val Mnc: Int,
    val Mcc: Int,
    val signalstrength: Int
) : Parcelable {

    /**
     * The reads must match the write order in writeToParcel exactly, because a mismatch shifts
     * every later value into the wrong field.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(CellId)
        parcel.writeInt(Lac)
        parcel.writeInt(Mnc)
        parcel.writeInt(Mcc)
        parcel.writeInt(signalstrength)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocationTrack> = object : Parcelable.Creator<LocationTrack> {
            override fun createFromParcel(parcel: Parcel): LocationTrack = LocationTrack(parcel)

            override fun newArray(size: Int): Array<LocationTrack?> {
                return arrayOfNulls(size)
            }
        }
    }
}
