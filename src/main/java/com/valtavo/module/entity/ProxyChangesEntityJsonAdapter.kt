/*
 * Converts a ProxyChangesEntity to and from a JSON object with the keys ip, domain, port and
 * connectionType. Each value is handed to a Moshi adapter that is created once, in the
 * constructor. When reading, fields may come in any order and are gathered into nullable locals;
 * the entity is built only after the object closes. When writing, all four keys are emitted in a
 * fixed order.
 */
package com.valtavo.module.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.valtavo.vpn.VpnConnectionType

class ProxyChangesEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProxyChangesEntity>() {

    /**
     * selectName returns the position of a key in this list, so the when branches 0 to 3 depend on
     * this order; reordering keys here alone would send values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ip", "domain", "port",
        "connectionType")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "ip")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "domain")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "port")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ProxyChangesEntity").append(')') }

    private val vpnConnectionTypeAdapter: JsonAdapter<VpnConnectionType> =
        moshi.adapter(VpnConnectionType::class.java, emptySet(), "connectionType")

    override fun fromJson(reader: JsonReader): ProxyChangesEntity {
        reader.beginObject()
        // A local that is still null after the loop means its key never appeared; if a key
        // repeats, the last value wins.
        var ip: String? = null
        var domain: String? = null
        var port: Int? = null
        var connectionType: VpnConnectionType? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // ip is the only field that accepts JSON null, and it stays null when absent.
                0 -> ip = nullableStringAdapter.fromJson(reader)
                1 -> domain = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("domain", "domain", reader)
                2 -> port = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("port",
                    "port", reader)
                3 -> connectionType = vpnConnectionTypeAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("connectionType", "connectionType", reader)
                -1 -> {
                    // For an unknown key selectName returns -1, so both its name and its value are
                    // consumed, keeping the reader aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"domain":"a","port":8080} fails here with a missing-property error for
        // connectionType, while "port":null fails earlier at its key.
        return ProxyChangesEntity(
            ip = ip,
            domain = domain ?: throw Util.missingProperty("domain", "domain", reader),
            port = port ?: throw Util.missingProperty("port", "port", reader),
            connectionType = connectionType ?: throw Util.missingProperty("connectionType",
                "connectionType", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ProxyChangesEntity?) {
        // Callers that need to write null must wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ip")
        nullableStringAdapter.toJson(writer, value.ip)
        writer.name("domain")
        stringAdapter.toJson(writer, value.domain)
        writer.name("port")
        intAdapter.toJson(writer, value.port)
        writer.name("connectionType")
        vpnConnectionTypeAdapter.toJson(writer, value.connectionType)
        writer.endObject()
    }
}
