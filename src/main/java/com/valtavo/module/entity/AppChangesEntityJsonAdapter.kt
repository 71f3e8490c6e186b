/*
 * Moshi adapter that converts AppChangesEntity to and from a JSON object holding one required list
 * of strings, appsWhitelist. fromJson matches keys against the options table and skips unknown
 * ones. toJson writes the single key.
 */
package com.valtavo.module.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AppChangesEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AppChangesEntity>() {
    private val options: JsonReader.Options = JsonReader.Options.of("appsWhitelist")

    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter<List<String>>(
            Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "appsWhitelist")

    /**
     * 38 is the exact length of GeneratedJsonAdapter(AppChangesEntity): 21 + 16 + 1 characters.
     */
    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("AppChangesEntity").append(')') }

    override fun fromJson(reader: JsonReader): AppChangesEntity {
        var appsWhitelist: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null fails here at once with unexpectedNull, while an absent key is
                // caught only after the object ends, by missingProperty below; e.g.
                // {"appsWhitelist": null} and {} both throw, but with different messages.
                0 -> appsWhitelist = listOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("appsWhitelist", "appsWhitelist", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AppChangesEntity(
            appsWhitelist = appsWhitelist ?: throw Util.missingProperty("appsWhitelist",
                    "appsWhitelist", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: AppChangesEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("appsWhitelist")
        listOfStringAdapter.toJson(writer, value_.appsWhitelist)
        writer.endObject()
    }
}
