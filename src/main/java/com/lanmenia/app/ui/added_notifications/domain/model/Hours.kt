/*
 * A Parcelable from/to pair of strings. Gson reads it by the SerializedName keys, and it travels
 * between screens in a Parcel.
 */
package com.lanmenia.app.ui.added_notifications.domain.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** The hours of the day an alert is on, "HH:mm"; empty means all day. */
class Hours() : Parcelable {

    @SerializedName("from")
    var from: String = ""

    @SerializedName("to")
    var to: String = ""

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order is from, then to, and createFromParcel reads them back in that same order.
        dest.writeString(from)
        dest.writeString(to)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Hours> {
            override fun createFromParcel(parcel: Parcel) = Hours().apply {
                // A null read back becomes an empty string, so both fields stay non-null.
                from = parcel.readString() ?: ""
                to = parcel.readString() ?: ""
            }

            override fun newArray(size: Int): Array<Hours?> = arrayOfNulls(size)
        }
    }
}
