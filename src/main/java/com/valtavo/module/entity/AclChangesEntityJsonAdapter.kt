/*
 * Moshi adapter that reads and writes AclChangesEntity as a JSON object with two optional string
 * fields. fromJson walks the object once, matches each key to an index in the options table, and
 * builds the entity from whatever it found. toJson writes both keys in a fixed order.
 */
package com.valtavo.module.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AclChangesEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AclChangesEntity>() {
    /**
     * The index order here must match the when branches in fromJson: 0 is subscriptionAclJsonRaw
     * and 1 is adblockAclJsonRaw.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("subscriptionAclJsonRaw",
            "adblockAclJsonRaw")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(
            String::class.java, emptySet(), "subscriptionAclJsonRaw")

    /**
     * 38 is the exact length of the result: 21 + 16 + 1 characters.
     */
    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("AclChangesEntity").append(')') }

    override fun fromJson(reader: JsonReader): AclChangesEntity {
        var subscriptionAclJsonRaw: String? = null
        var adblockAclJsonRaw: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Both fields are nullable, so a missing key or an explicit null is accepted
                // without error, and a repeated key overwrites the earlier value.
                0 -> subscriptionAclJsonRaw = nullableStringAdapter.fromJson(reader)
                1 -> adblockAclJsonRaw = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AclChangesEntity(
            subscriptionAclJsonRaw = subscriptionAclJsonRaw,
            adblockAclJsonRaw = adblockAclJsonRaw
        )
    }

    override fun toJson(writer: JsonWriter, value_: AclChangesEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("subscriptionAclJsonRaw")
        nullableStringAdapter.toJson(writer, value_.subscriptionAclJsonRaw)
        writer.name("adblockAclJsonRaw")
        nullableStringAdapter.toJson(writer, value_.adblockAclJsonRaw)
        writer.endObject()
    }
}
