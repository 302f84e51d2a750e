/*
 * Holds one notification rule, filled from JSON by Gson and passed between Android components as a
 * Parcelable. Each SerializedName maps a snake_case JSON key to a property. Expose marks every
 * field for inclusion when Gson is set to honour that annotation. writeToParcel writes the fields
 * in a fixed order, and CREATOR.createFromParcel reads them back in exactly that order into a
 * fresh default instance. Adding, removing or reordering a field in one method without the other
 * shifts every later read onto the wrong value.
 */
package com.lanmenia.app.ui.added_notifications.domain.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The no-argument constructor lets createFromParcel build an empty instance and then assign
 * fields. Inside this package the name List refers to this class, not kotlin.collections.List.
 */
class List() : Parcelable {

    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("type_id")
    @Expose
    var typeId: String = ""

    @SerializedName("groupname")
    @Expose
    var groupname: String = ""

    @SerializedName("alert_type")
    @Expose
    var alertType: String = ""

    @SerializedName("modified")
    @Expose
    var modified: String? = ""

    @SerializedName("days")
    @Expose
    var days: MutableList<String> = mutableListOf()

    @SerializedName("phone")
    @Expose
    var phone: Boolean = false

    @SerializedName("phone_to")
    @Expose
    var phoneTo: String = ""

    @SerializedName("email")
    @Expose
    var email: Boolean = false

    @SerializedName("email_to")
    @Expose
    var emailTo: String = ""

    @SerializedName("additional_emails")
    @Expose
    var additionalEmails: MutableList<String> = mutableListOf()

    @SerializedName("additional_phones")
    @Expose
    var additionalPhones: MutableList<String> = mutableListOf()

    @SerializedName("all_cars")
    @Expose
    var allCars: Boolean = false

    @SerializedName("private")
    @Expose
    var `private`: Boolean = false

    @SerializedName("msg")
    @Expose
    var msg: String = ""

    @SerializedName("speed")
    @Expose
    var speed: String = ""

    @SerializedName("duration")
    @Expose
    var duration: Int? = 0

    @SerializedName("hours")
    @Expose
    var hours: Hours = Hours()

    @SerializedName("cars")
    @Expose
    var cars: MutableList<String> = mutableListOf()

    @SerializedName("cars_groups")
    @Expose
    var carsGroups: MutableList<String> = mutableListOf()

    @SerializedName("groupname_translated")
    @Expose
    var groupnameTranslated: String = ""

    @SerializedName("event_type")
    @Expose
    var eventType: String = ""

    @SerializedName("object")
    @Expose
    var `object`: String = ""

    @SerializedName("object_visit")
    @Expose
    var objectVisit: Boolean = false

    @SerializedName("object_leave")
    @Expose
    var objectLeave: Boolean = false

    @SerializedName("show_popup_mobile")
    @Expose
    var showPopup: Boolean = false

    /**
     * writeValue stores a type tag before each value, so readValue can return the matching boxed
     * object. For example, id 5 is written as an Integer tag followed by 5.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(id)
        dest.writeValue(typeId)
        dest.writeValue(groupname)
        dest.writeValue(alertType)
        dest.writeValue(modified)
        // writeList writes the list size and then writes each element through writeValue.
        dest.writeList(days)
        dest.writeValue(phone)
        dest.writeValue(phoneTo)
        dest.writeValue(email)
        dest.writeValue(emailTo)
        dest.writeList(additionalEmails)
        dest.writeList(additionalPhones)
        dest.writeValue(allCars)
        dest.writeValue(`private`)
        dest.writeValue(msg)
        dest.writeValue(speed)
        dest.writeValue(duration)
        // writeValue only accepts hours if Hours is a type Parcel supports, such as Parcelable or
        // Serializable. Otherwise the call throws.
        dest.writeValue(hours)
        dest.writeList(cars)
        dest.writeList(carsGroups)
        dest.writeValue(groupnameTranslated)
        dest.writeValue(eventType)
        dest.writeValue(`object`)
        dest.writeValue(objectVisit)
        dest.writeValue(objectLeave)
        dest.writeValue(showPopup)
    }

    /**
     * Zero declares that the parcel contents carry no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a public static field. The Android parcel code finds it
         * there by reflection.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<List> = object : Parcelable.Creator<List> {
            override fun createFromParcel(parcel: Parcel): List {
                val list = List()
                // The class loader only matters for Parcelable or Serializable values, not for
                // boxed primitives or strings. The cast unboxes the Integer that readValue
                // returns.
                list.id = parcel.readValue(Int::class.java.classLoader) as Int
                list.typeId = parcel.readValue(String::class.java.classLoader) as String
                list.groupname = parcel.readValue(String::class.java.classLoader) as String
                list.alertType = parcel.readValue(String::class.java.classLoader) as String
                // Only modified and duration are read with nullable casts. The other reads use
                // non-null casts and throw if a null value was written.
                list.modified = parcel.readValue(String::class.java.classLoader) as String?
                parcel.readList(list.days, String::class.java.classLoader)
                list.phone = parcel.readValue(Boolean::class.java.classLoader) as Boolean
                list.phoneTo = parcel.readValue(String::class.java.classLoader) as String
                list.email = parcel.readValue(Boolean::class.java.classLoader) as Boolean
                list.emailTo = parcel.readValue(String::class.java.classLoader) as String
                parcel.readList(list.additionalEmails, String::class.java.classLoader)
                parcel.readList(list.additionalPhones, String::class.java.classLoader)
                list.allCars = parcel.readValue(Boolean::class.java.classLoader) as Boolean
                list.`private` = parcel.readValue(Boolean::class.java.classLoader) as Boolean
                list.msg = parcel.readValue(String::class.java.classLoader) as String
                list.speed = parcel.readValue(String::class.java.classLoader) as String
                list.duration = parcel.readValue(Int::class.java.classLoader) as Int?
                list.hours = parcel.readValue(Hours::class.java.classLoader) as Hours
                // Both car lists are read in the same order they were written, which is cars first
                // and then carsGroups.
                parcel.readList(list.cars, String::class.java.classLoader)
                parcel.readList(list.carsGroups, String::class.java.classLoader)
                list.groupnameTranslated = parcel.readValue(String::class.java.classLoader) as String
                list.eventType = parcel.readValue(String::class.java.classLoader) as String
                list.`object` = parcel.readValue(String::class.java.classLoader) as String
                list.objectVisit = parcel.readValue(Boolean::class.java.classLoader) as Boolean
                list.objectLeave = parcel.readValue(Boolean::class.java.classLoader) as Boolean
                list.showPopup = parcel.readValue(Boolean::class.java.classLoader) as Boolean
                return list
            }

            // Returns an array of the requested size with every slot null, which the framework
            // fills when it unparcels arrays of this type.
            override fun newArray(size: Int): Array<List?> {
                return arrayOfNulls(size)
            }
        }
    }
}
