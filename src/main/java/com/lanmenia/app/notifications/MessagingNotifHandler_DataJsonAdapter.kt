/*
 * Converts MessagingNotifHandler.Data to and from a JSON object whose single property is "id", and
 * hands the number itself to an Int adapter obtained from Moshi. Reading accepts "id" in any
 * position, ignores other keys and rejects a null or absent id. Writing always emits exactly
 * {"id": n}.
 */
package com.lanmenia.app.notifications

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class MessagingNotifHandler_DataJsonAdapter(moshi: Moshi) : JsonAdapter<MessagingNotifHandler.Data>() {
    /**
     * selectName returns index 0 for "id" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    override fun toString(): String = buildString(48) {
        append("GeneratedJsonAdapter(")
        append("MessagingNotifHandler.Data")
        append(')')
    }

    override fun fromJson(reader: JsonReader): MessagingNotifHandler.Data {
        var id: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown property: skip both its name and its value
                    reader.skipName()
                    reader.skipValue()
                }
                // If "id" appears twice, the later value overwrites the earlier one.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
            }
        }
        reader.endObject()
        // For input such as {"other":1}, id is still null here, so missingProperty is thrown.
        return MessagingNotifHandler.Data(
            id = id ?: throw Util.missingProperty("id", "id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: MessagingNotifHandler.Data?) {
        // Null values must go through nullSafe(), which handles them before this method runs.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.endObject()
    }
}
