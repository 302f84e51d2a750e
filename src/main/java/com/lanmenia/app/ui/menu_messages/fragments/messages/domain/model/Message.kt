/*
 * A chat message model that Gson fills from JSON through the annotated fields and that Android can
 * pass between components as a Parcelable. Its comparison sorts messages newest first by their
 * created string. writeToParcel and CREATOR must handle the fields in the same order, or values
 * end up in the wrong fields. The read and delivered flags are kept as raw strings and only turned
 * into booleans by the two helper methods.
 */
package com.lanmenia.app.ui.menu_messages.fragments.messages.domain.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmenia.app.ui.chat.model.Fields
import com.lanmenia.app.ui.chat.model.File

class Message: Parcelable, Comparable<Message> {

    /**
     * This is the only nullable field. Every other field defaults to an empty string or an empty
     * object, so it is never null on a fresh instance.
     */
    @Expose
    @SerializedName("car_id")
    var carId: String? = null

    @Expose
    @SerializedName("id")
    var id: String = ""

    @Expose
    @SerializedName("medium")
    var medium: String = ""

    @Expose
    @SerializedName("mailbox")
    var mailbox: String = ""

    @Expose
    @SerializedName("company_id")
    var companyId: String = ""

    @Expose
    @SerializedName("sender_id")
    var senderId: String = ""

    @Expose
    @SerializedName("sender_name")
    var senderName: String = ""

    @Expose
    @SerializedName("receiver_id")
    var receiverId: String = ""

    @Expose
    @SerializedName("message")
    var message: String = ""

    @Expose
    @SerializedName("created")
    var created: String = ""

    @Expose
    @SerializedName("modified")
    var modified: String = ""

    @Expose
    @SerializedName("read")
    var read: String = ""

    @Expose
    @SerializedName("delivered")
    var delivered: String = ""

    @Expose
    @SerializedName("fields")
    var fields: Fields = Fields()

    @Expose
    @SerializedName("files")
    var files: MutableList<File> = mutableListOf()


    /**
     * True only for the exact string "1". Values such as "true", "0" or the empty default all give
     * false.
     */
    fun isDelivered(): Boolean {
        return delivered == "1"
    }

    fun isRead(): Boolean {
        return read == "1"
    }

    /**
     * createFromParcel builds each message through this constructor, so the field defaults apply
     * before the parcel values overwrite them.
     */
    constructor()

    /**
     * carId is written eighth, after receiverId, not in declaration order. createFromParcel reads
     * it at the same position. writeValue tags each value with its type, so a null carId survives
     * the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(id)
        dest.writeValue(medium)
        dest.writeValue(mailbox)
        dest.writeValue(companyId)
        dest.writeValue(senderId)
        dest.writeValue(senderName)
        dest.writeValue(receiverId)
        dest.writeValue(carId)
        dest.writeValue(message)
        dest.writeValue(created)
        dest.writeValue(modified)
        dest.writeValue(read)
        dest.writeValue(delivered)
        // Parcel.writeValue only accepts types it supports, such as Parcelable or Serializable, so
        // Fields must be one of them or this call throws.
        dest.writeValue(fields)
        dest.writeList(files)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Newest first: compares the other message's creation time against this one's
    override fun compareTo(other: Message): Int {
        // The strings are compared character by character, with the arguments reversed. For
        // this.created "1" and other.created "2", the result is positive, so this message sorts
        // after the newer one.
        return other.created.compareTo(created)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Message> = object : Parcelable.Creator<Message> {
            override fun createFromParcel(source: Parcel): Message {
                val message = Message()
                // A null value here would make the non-null cast throw. Only carId is read with a
                // nullable cast.
                message.id = source.readValue(String::class.java.classLoader) as String
                message.medium = source.readValue(String::class.java.classLoader) as String
                message.mailbox = source.readValue(String::class.java.classLoader) as String
                message.companyId = source.readValue(String::class.java.classLoader) as String
                message.senderId = source.readValue(String::class.java.classLoader) as String
                message.senderName = source.readValue(String::class.java.classLoader) as String
                message.receiverId = source.readValue(String::class.java.classLoader) as String
                message.carId = source.readValue(String::class.java.classLoader) as String?
                message.message = source.readValue(String::class.java.classLoader) as String
                message.created = source.readValue(String::class.java.classLoader) as String
                message.modified = source.readValue(String::class.java.classLoader) as String
                message.read = source.readValue(String::class.java.classLoader) as String
                message.delivered = source.readValue(String::class.java.classLoader) as String
                message.fields = source.readValue(Fields::class.java.classLoader) as Fields
                // readList appends the parcelled files into the list the constructor already
                // created, which is empty at this point.
                source.readList(message.files, File::class.java.classLoader)
                return message
            }

            override fun newArray(size: Int): Array<Message?> {
                return arrayOfNulls(size)
            }
        }
    }
}
