/*
 * Holds one record for a car, filled from JSON through Gson's field annotations and passed between
 * Android components as a Parcelable. writeToParcel writes the ten fields as tagged values in a
 * fixed order, and createFromParcel reads them back in that same order into a fresh instance, so
 * both sequences must change together. position turns the nested location into a map LatLng.
 */
package com.lanmenia.app.ui.car_detail.fragments.routes.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Inside this file the name List means this class, not the Kotlin collection type.
 */
class List : Parcelable {
    /**
     * Each SerializedName gives the JSON key; the initializers stay in place when that key is
     * absent from the input.
     */
    @Expose
    @SerializedName("car_id")
    var carId: String = ""
    @Expose
    @SerializedName("datetime")
    var datetime: Long = 0
    @Expose
    @SerializedName("id")
    var id: String = ""
    @Expose
    @SerializedName("type")
    var type: String = ""
    @Expose
    @SerializedName("typename")
    var typename: String = ""
    @Expose
    @SerializedName("text")
    var text: String = ""
    /**
     * This is the only nullable field, so a JSON null here must survive the parcel round trip.
     */
    @Expose
    @SerializedName("groupname")
    var groupname: String? = ""
    @Expose
    @SerializedName("type_id")
    var typeId: String = ""
    /**
     * The JSON key full_name is stored under driverName.
     */
    @Expose
    @SerializedName("full_name")
    var driverName: String = ""
    @Expose
    @SerializedName("location")
    var location: Location = Location()

    /**
     * Reads lat and lng from location at call time, so a later change to location shows up in the
     * next call.
     */
    fun position(): LatLng {
        return LatLng(location.lat, location.lng)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeValue tags each value with its type, so a swap here without the same swap in
     * createFromParcel would silently exchange fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(this.carId)
        parcel.writeValue(datetime)
        parcel.writeValue(id)
        parcel.writeValue(type)
        parcel.writeValue(typename)
        parcel.writeValue(text)
        parcel.writeValue(groupname)
        parcel.writeValue(typeId)
        parcel.writeValue(driverName)
        parcel.writeValue(location)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<List> = object : Parcelable.Creator<List> {
            // Each cast expects the type written in the matching slot; a null in any slot other
            // than groupname fails the cast to a non-null type.
            override fun createFromParcel(parcel: Parcel): List {
                val list = List()
                list.carId = parcel.readValue(String::class.java.classLoader) as String
                list.datetime = parcel.readValue(Long::class.java.classLoader) as Long
                list.id = parcel.readValue(String::class.java.classLoader) as String
                list.type = parcel.readValue(String::class.java.classLoader) as String
                list.typename = parcel.readValue(String::class.java.classLoader) as String
                list.text = parcel.readValue(String::class.java.classLoader) as String
                // groupname alone is cast to String? because writeToParcel may have written null
                // there.
                list.groupname = parcel.readValue(Any::class.java.classLoader) as String?
                list.typeId = parcel.readValue(String::class.java.classLoader) as String
                list.driverName = parcel.readValue(String::class.java.classLoader) as String
                list.location = parcel.readValue(Location::class.java.classLoader) as Location
                return list
            }

            // Array slots start as null until the framework fills them.
            override fun newArray(size: Int): Array<List?> {
                return arrayOfNulls(size)
            }
        }
    }
}
