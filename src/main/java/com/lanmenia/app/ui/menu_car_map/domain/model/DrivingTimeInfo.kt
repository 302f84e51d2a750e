/*
 * Holds a driver's driving and rest-time figures, filled from JSON by Gson through the serialized
 * key names, and lets the object be passed between Android components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel work as a pair. Values go into the parcel in a fixed
 * sequence and are read back purely by position, so both methods must list the fields in the same
 * order.
 */
package com.lanmenia.app.ui.menu_car_map.domain.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DrivingTimeInfo : Parcelable {
    /**
     * When the class is built through its constructor, any field not set afterwards keeps these
     * starting values: zero for numbers, empty strings for text, and new Today and Week objects.
     */
    @Expose
    @SerializedName("next_daily_rest")
    var nextDailyRest = 0
    @Expose
    @SerializedName("next_daily_rest_remaining")
    var nextDailyRestRemaining = 0
    @Expose
    @SerializedName("next_weekly_rest")
    var nextWeeklyRest: Long = 0
    @Expose
    @SerializedName("current_state")
    var currentState = ""
    @Expose
    @SerializedName("source")
    var source = ""
    @Expose
    @SerializedName("driver_id")
    var driverId = ""
    @Expose
    @SerializedName("driver_name")
    var driverName = ""
    @Expose
    @SerializedName("driving_now")
    var drivingNow = ""
    @Expose
    @SerializedName("until_rest")
    var untilRest = ""
    @Expose
    @SerializedName("today")
    var today = Today()
    @Expose
    @SerializedName("week")
    var week = Week()

    /**
     * The write order here (strings, then today and week, then the numbers) differs from
     * declaration order. createFromParcel follows it exactly, so adding or moving a field means
     * changing both methods together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(currentState)
        dest.writeValue(source)
        dest.writeValue(driverId)
        dest.writeValue(driverName)
        dest.writeValue(drivingNow)
        dest.writeValue(untilRest)
        dest.writeValue(today)
        dest.writeValue(week)
        dest.writeValue(nextDailyRest)
        dest.writeValue(nextDailyRestRemaining)
        dest.writeValue(nextWeeklyRest)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrivingTimeInfo> = object : Parcelable.Creator<DrivingTimeInfo> {
            override fun createFromParcel(input: Parcel): DrivingTimeInfo {
                // Starts from the defaults and overwrites each field in write order; for example,
                // the seventh value read is today.
                val value = DrivingTimeInfo()
                value.currentState = input.readValue(String::class.java.classLoader) as String
                value.source = input.readValue(String::class.java.classLoader) as String
                value.driverId = input.readValue(String::class.java.classLoader) as String
                value.driverName = input.readValue(String::class.java.classLoader) as String
                value.drivingNow = input.readValue(String::class.java.classLoader) as String
                value.untilRest = input.readValue(String::class.java.classLoader) as String
                value.today = input.readValue(Today::class.java.classLoader) as Today
                value.week = input.readValue(Week::class.java.classLoader) as Week
                // writeValue boxed the Int as an Integer, which is cast back here.
                value.nextDailyRest = input.readValue(Int::class.java.classLoader) as Int
                value.nextDailyRestRemaining = input.readValue(Int::class.java.classLoader) as Int
                value.nextWeeklyRest = input.readValue(Long::class.java.classLoader) as Long
                return value
            }

            override fun newArray(size: Int): Array<DrivingTimeInfo?> {
                // Every slot starts as null until the caller fills it.
                return arrayOfNulls(size)
            }
        }
    }
}
