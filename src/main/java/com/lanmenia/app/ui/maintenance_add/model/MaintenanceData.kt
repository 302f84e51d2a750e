/*
 * Turns the API's list of key and value entries into one flat string map that uses the form's own
 * keys. toMap walks data once. Single values are converted by type, and configured date fields are
 * changed from the API date pattern to the app pattern. String lists are spread into indexed keys
 * with a count. Attachment lists become comma-joined names and ids. The two SimpleDateFormat
 * fields are kept per instance and used only by reformatDate.
 */
package com.lanmenia.app.ui.maintenance_add.model

import com.google.gson.internal.LinkedTreeMap
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmenia.app.network.api.model.RetrofitError
import java.io.Serializable
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import logging.log.Logger

class MaintenanceData: RetrofitError(), Serializable {

    @Expose
    @SerializedName("data")
    var data: List<Data> = listOf()

    /**
     * String values under these keys are parsed with apiFormat and written back with appFormat;
     * values under any other key are copied unchanged.
     */
    private val dateKeys = listOf("startDate", "endDate", "remindDate", "calcFromServiceDate")

    private val apiFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    private val appFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * For key "tags" and ["a","b"], this writes tags[0]=a, tags[1]=b and tags_clones=2; an empty
     * list writes nothing.
     */
    private fun addArray(key: String, into: LinkedHashMap<String, String>, array: List<String>) {
        if (array.isNotEmpty()) {
            array.forEachIndexed { index, item ->
                val formattedKey = "$key[$index]"
                into[formattedKey] = item
            }
            into["${key}_clones"] = array.size.toString()
        }
    }

    /**
     * Reads only the first element to decide, so toMap must pass a non-empty list. Gson gives
     * numbers as Double, so id 3.0 becomes "3". A missing id gives "0" and a missing title gives
     * "". For [{id 3, title x}, {id 7, title y}], this writes key_existing_names=x,y and
     * key_existing_ids=3,7.
     */
    private fun addAttachments(key: String, into: LinkedHashMap<String, String>, array: List<LinkedTreeMap<*, *>>) {
        Logger.debug("trying adding attachments for key $key")
        val first = array[0]
        if (first.containsKey("id") && first.containsKey("title")) {
            val result = array.map {
                Attachment (
                    id = ((it["id"] as Double?)?.toInt() ?: 0).toString(),
                    title = it["title"] as String? ?: ""
                )
            }

            if (result.isNotEmpty()) {
                val namesKey = "${key}_existing_names"
                val names = StringBuilder()

                val ids = StringBuilder()
                val idsKey = "${key}_existing_ids"

                result.forEachIndexed { index, it ->
                    if (index > 0) {
                        names.append(",")
                    }
                    names.append(it.title)

                    if (!ids.isBlank()) {
                        ids.append(",")
                    }
                    ids.append(it.id)
                }

                into[namesKey] = names.toString()
                into[idsKey] = ids.toString()
            }
        }
    }

    /**
     * A string that does not match dd.MM.yyyy raises ParseException, which leaves toMap without
     * returning a map.
     */
    @Throws(ParseException::class)
    private fun reformatDate(dateString: String): String {
        val update =
            apiFormat.parse(dateString).time
        return appFormat.format(update)
    }

    @Throws(ParseException::class)
    fun toMap(): LinkedHashMap<String, String> {
        val map = linkedMapOf<String, String>()
        // Prints at most two decimals and no trailing zeros, with the default locale's separator:
        // 12.0 gives "12" and 3.456 gives "3.46".
        val formatter = DecimalFormat("#.##")
        data.forEach {
            // Entries without a key are skipped completely.
            val key = it.key ?: return@forEach

            it.value?.let {
                // Values of any other type add nothing to the map.
                when (it) {
                    is String -> {
                        if (dateKeys.contains(key)) {
                            map[key] = reformatDate(it)
                        } else {
                            map[key] = it
                        }
                    }

                    is Boolean -> {
                        val boolValue = if(it) "1" else "0"
                        map[key] = boolValue
                    }

                    is Double -> map[key] = formatter.format(it)
                }
            }

            // An entry can supply both value and values. The type of the first element decides how
            // the whole list is handled, and lists of other element types are ignored.
            it.values?.let {
                if (it.isNotEmpty()) {
                    if (it[0] is String) {
                        val converted = it.map { it as String }
                        addArray(key, map, converted)
                    } else if (it[0] is LinkedTreeMap<*, *>) {
                        val converted = it.map { it as LinkedTreeMap<*, *> }
                        addAttachments(key, map, converted)
                    }
                }
            }
        }
        return map
    }
}
