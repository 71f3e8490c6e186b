/*
 * Converts a StartRequestEntity to and from a JSON object using Moshi. The constructor asks the
 * given Moshi for one delegate adapter per nested type. fromJson walks the object's keys, matches
 * each against a fixed name list by index, and decodes the value with the matching delegate. It
 * builds the entity only after the whole object is read. toJson writes all eight properties in a
 * fixed order with the same delegates, and every property must be present and non-null in both
 * directions.
 */
package com.valtavo.module.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class StartRequestEntityJsonAdapter(moshi: Moshi) : JsonAdapter<StartRequestEntity>() {
  /**
   * The order of these names sets the index selectName returns, so the branches in fromJson must
   * be renumbered if a name is added or moved. The keys "proxyUdp" and "proxyIcmp" differ from the
   * property names isProxyUdp and isProxyIcmp.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("appChangesEntity",
      "aclChangesEntity", "proxyChangesEntity", "blacklistPackageIds", "isDnsProxingEnabled",
      "openPortsEntity", "proxyUdp", "proxyIcmp")

  private val appChangesEntityAdapter: JsonAdapter<AppChangesEntity> =
      moshi.adapter<AppChangesEntity>(AppChangesEntity::class.java, emptySet(), "appChangesEntity")

  private val aclChangesEntityAdapter: JsonAdapter<AclChangesEntity> =
      moshi.adapter<AclChangesEntity>(AclChangesEntity::class.java, emptySet(), "aclChangesEntity")

  private val proxyChangesEntityAdapter: JsonAdapter<ProxyChangesEntity> =
      moshi.adapter<ProxyChangesEntity>(ProxyChangesEntity::class.java, emptySet(),
      "proxyChangesEntity")

  /**
   * The adapter is requested for a MutableList of String type but stored as a read-only
   * List<String>.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter<List<String>>(Types.newParameterizedType(MutableList::class.java, String::class.java),
      emptySet(), "blacklistPackageIds")

  /**
   * This single Boolean adapter decodes and encodes isDnsProxingEnabled, proxyUdp and proxyIcmp.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "isDnsProxingEnabled")

  private val portsChangesEntityAdapter: JsonAdapter<PortsChangesEntity> =
      moshi.adapter<PortsChangesEntity>(PortsChangesEntity::class.java, emptySet(),
      "openPortsEntity")

  /**
   * Returns the fixed text "GeneratedJsonAdapter(StartRequestEntity)".
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("StartRequestEntity").append(')') }

  override fun fromJson(reader: JsonReader): StartRequestEntity {
    reader.beginObject()
    var appChangesEntity: AppChangesEntity? = null
    var aclChangesEntity: AclChangesEntity? = null
    var proxyChangesEntity: ProxyChangesEntity? = null
    var blacklistPackageIds: List<String>? = null
    var isDnsProxingEnabled: Boolean? = null
    var openPortsEntity: PortsChangesEntity? = null
    var isProxyUdp: Boolean? = null
    var isProxyIcmp: Boolean? = null
    // If a key repeats, the later value overwrites the earlier one. An explicit JSON null for any
    // known key throws at once instead of being treated as absent.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Util.unexpectedNull takes the Kotlin property name first and the JSON key second, for
        // example isProxyUdp and proxyUdp in branch 6.
        0 -> appChangesEntity = appChangesEntityAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("appChangesEntity", "appChangesEntity", reader)
        1 -> aclChangesEntity = aclChangesEntityAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("aclChangesEntity", "aclChangesEntity", reader)
        2 -> proxyChangesEntity = proxyChangesEntityAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("proxyChangesEntity", "proxyChangesEntity", reader)
        3 -> blacklistPackageIds = listOfStringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("blacklistPackageIds", "blacklistPackageIds", reader)
        4 -> isDnsProxingEnabled = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("isDnsProxingEnabled", "isDnsProxingEnabled", reader)
        5 -> openPortsEntity = portsChangesEntityAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("openPortsEntity", "openPortsEntity", reader)
        6 -> isProxyUdp = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("isProxyUdp", "proxyUdp", reader)
        7 -> isProxyIcmp = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("isProxyIcmp", "proxyIcmp", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value discards an unrecognised key together with its
          // whole value, nested objects and arrays included.
          reader.skipValue()
        }
      }
    }
    // The required-property checks below run only after the closing brace is consumed. For
    // example, an object lacking "proxyIcmp" is read completely and then throws missingProperty
    // for isProxyIcmp / proxyIcmp.
    reader.endObject()
    return StartRequestEntity(
        appChangesEntity = appChangesEntity ?: throw Util.missingProperty("appChangesEntity",
            "appChangesEntity", reader),
        aclChangesEntity = aclChangesEntity ?: throw Util.missingProperty("aclChangesEntity",
            "aclChangesEntity", reader),
        proxyChangesEntity = proxyChangesEntity ?: throw
            Util.missingProperty("proxyChangesEntity", "proxyChangesEntity", reader),
        blacklistPackageIds = blacklistPackageIds ?: throw
            Util.missingProperty("blacklistPackageIds", "blacklistPackageIds", reader),
        isDnsProxingEnabled = isDnsProxingEnabled ?: throw
            Util.missingProperty("isDnsProxingEnabled", "isDnsProxingEnabled", reader),
        openPortsEntity = openPortsEntity ?: throw
            Util.missingProperty("openPortsEntity", "openPortsEntity", reader),
        isProxyUdp = isProxyUdp ?: throw Util.missingProperty("isProxyUdp", "proxyUdp", reader),
        isProxyIcmp = isProxyIcmp ?: throw Util.missingProperty("isProxyIcmp", "proxyIcmp", reader)
    )
  }

  /**
   * A null value is rejected here; callers that need nulls must use nullSafe() on this adapter.
   */
  override fun toJson(writer: JsonWriter, value_: StartRequestEntity?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written with the same JSON names that fromJson matches, so the output reads back
    // into an equal set of properties.
    writer.beginObject()
    writer.name("appChangesEntity")
    appChangesEntityAdapter.toJson(writer, value_.appChangesEntity)
    writer.name("aclChangesEntity")
    aclChangesEntityAdapter.toJson(writer, value_.aclChangesEntity)
    writer.name("proxyChangesEntity")
    proxyChangesEntityAdapter.toJson(writer, value_.proxyChangesEntity)
    writer.name("blacklistPackageIds")
    listOfStringAdapter.toJson(writer, value_.blacklistPackageIds)
    writer.name("isDnsProxingEnabled")
    booleanAdapter.toJson(writer, value_.isDnsProxingEnabled)
    writer.name("openPortsEntity")
    portsChangesEntityAdapter.toJson(writer, value_.openPortsEntity)
    writer.name("proxyUdp")
    booleanAdapter.toJson(writer, value_.isProxyUdp)
    writer.name("proxyIcmp")
    booleanAdapter.toJson(writer, value_.isProxyIcmp)
    writer.endObject()
  }
}
