/*
 * Moshi adapter that maps PortsChangesEntity to and from a JSON object with two required fields:
 * ports, a list of integers, and portManagementMethod, a string. fromJson collects the fields by
 * index into nullable locals and skips unknown keys. Once the object closes, it checks that both
 * fields are present. toJson writes them in a fixed order.
 */
package com.valtavo.module.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class PortsChangesEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PortsChangesEntity>() {
    /**
     * Index 0 is ports and index 1 is portManagementMethod; the when branches in fromJson depend
     * on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ports",
            "portManagementMethod")

    /**
     * Int::class.javaObjectType gives java.lang.Integer because list elements are boxed; the
     * primitive int class cannot be a type argument.
     */
    private val listOfIntAdapter: JsonAdapter<List<Int>> = moshi.adapter<List<Int>>(
            Types.newParameterizedType(List::class.java, Int::class.javaObjectType), emptySet(),
            "ports")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "portManagementMethod")

    /**
     * 40 is the exact length of GeneratedJsonAdapter(PortsChangesEntity): 21 + 18 + 1 characters.
     */
    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("PortsChangesEntity").append(')') }

    override fun fromJson(reader: JsonReader): PortsChangesEntity {
        var ports: List<Int>? = null
        var portManagementMethod: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for either field throws at once through unexpectedNull. An
                // absent field throws missingProperty only after endObject, so {"ports":[80]}
                // fails on portManagementMethod.
                0 -> ports = listOfIntAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("ports", "ports", reader)
                1 -> portManagementMethod = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("portManagementMethod", "portManagementMethod",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PortsChangesEntity(
            ports = ports ?: throw Util.missingProperty("ports", "ports", reader),
            portManagementMethod = portManagementMethod ?:
                    throw Util.missingProperty("portManagementMethod", "portManagementMethod",
                    reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PortsChangesEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ports")
        listOfIntAdapter.toJson(writer, value_.ports)
        writer.name("portManagementMethod")
        stringAdapter.toJson(writer, value_.portManagementMethod)
        writer.endObject()
    }
}
