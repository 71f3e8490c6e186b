/*
 * Converts InfoResponseData to and from a JSON object with 14 named fields, using one Moshi
 * adapter per value type. fromJson reads the fields in any order into local nullable variables and
 * then builds the object. It calls the primary constructor when tariff was present. Otherwise it
 * calls a reflectively found defaults constructor, which is cached in constructorRef. toJson
 * writes every field in a fixed order. All fields except tariff are required and must not be JSON
 * null.
 */
package com.valtavo.app

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class InfoResponseDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<InfoResponseData>() {
  /**
   * The position of each name here is the index that selectName returns, so this order must match
   * the when branches in fromJson (version is 0, installer is 13).
   */
  private val options: JsonReader.Options = JsonReader.Options.of("version", "tariff", "timer",
      "vpnConnected", "statsPermission", "overlayPermission", "appStarted", "serviceStarted",
      "serviceTimer", "serviceStartup", "appCounter", "activeCounter", "fingerprint", "installer")

  /**
   * The String, Int, Boolean and Long adapters are each shared by every field of that type; the
   * name passed here only labels the request.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "version")

  /**
   * Typed to allow null so tariff may be read and written as JSON null, unlike the other String
   * fields.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "tariff")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "timer")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "vpnConnected")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "serviceTimer")

  @Volatile
  private var constructorRef: Constructor<InfoResponseData>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("InfoResponseData").append(')') }

  /**
   * Reads the object into locals, rejecting an explicit JSON null for any required field, then
   * checks for missing fields while passing them to a constructor chosen by mask.
   */
  override fun fromJson(reader: JsonReader): InfoResponseData {
    reader.beginObject()
    // Bit 1 stands for the tariff parameter; a set bit means "use the parameter's default", and
    // starting from -1 marks every bit as unset by the JSON.
    var mask: Int = -1
    var version: String? = null
    var tariff: String? = null
    var timer: Int? = null
    var vpnConnected: Boolean? = null
    var statsPermission: Boolean? = null
    var overlayPermission: Boolean? = null
    var appStarted: Boolean? = null
    var serviceStarted: Boolean? = null
    var serviceTimer: Long? = null
    var serviceStartup: Boolean? = null
    var appCounter: Int? = null
    var activeCounter: Int? = null
    var fingerprint: String? = null
    var installer: String? = null
    // Fields may come in any order; a repeated name simply overwrites the earlier value.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null throws a JsonDataException here, while a key that never appears is
          // caught later by missingProperty.
          version = stringAdapter.fromJson(reader) ?: throw unexpectedNull("version",
              "version", reader)
        }
        1 -> {
          tariff = nullableStringAdapter.fromJson(reader)
          // Clears bit 1 (value 2) even when the JSON value is null, so an explicit "tariff": null
          // is passed through rather than replaced by the default.
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          timer = intAdapter.fromJson(reader) ?: throw unexpectedNull("timer", "timer", reader)
        }
        3 -> {
          vpnConnected = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("vpnConnected",
              "vpnConnected", reader)
        }
        4 -> {
          statsPermission = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("statsPermission",
              "statsPermission", reader)
        }
        5 -> {
          overlayPermission = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("overlayPermission",
              "overlayPermission", reader)
        }
        6 -> {
          appStarted = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("appStarted",
              "appStarted", reader)
        }
        7 -> {
          serviceStarted = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("serviceStarted",
              "serviceStarted", reader)
        }
        8 -> {
          serviceTimer = longAdapter.fromJson(reader) ?: throw unexpectedNull("serviceTimer",
              "serviceTimer", reader)
        }
        9 -> {
          serviceStartup = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("serviceStartup",
              "serviceStartup", reader)
        }
        10 -> {
          appCounter = intAdapter.fromJson(reader) ?: throw unexpectedNull("appCounter",
              "appCounter", reader)
        }
        11 -> {
          activeCounter = intAdapter.fromJson(reader) ?: throw unexpectedNull("activeCounter",
              "activeCounter", reader)
        }
        12 -> {
          fingerprint = stringAdapter.fromJson(reader) ?: throw unexpectedNull("fingerprint",
              "fingerprint", reader)
        }
        13 -> {
          installer = stringAdapter.fromJson(reader) ?: throw unexpectedNull("installer",
              "installer", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace; a malformed or unfinished object fails here before any
    // constructor runs.
    reader.endObject()
    // Example: with "tariff" present the mask is -1 with bit 1 cleared (0xfffffffd), so the
    // primary constructor is used; without it the mask stays -1 and the defaults constructor fills
    // in tariff.
    if (mask == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return InfoResponseData(
          version = version ?: throw missingProperty("version", "version", reader),
          tariff = tariff,
          timer = timer ?: throw missingProperty("timer", "timer", reader),
          vpnConnected = vpnConnected ?: throw missingProperty("vpnConnected", "vpnConnected",
              reader),
          statsPermission = statsPermission ?: throw missingProperty("statsPermission",
              "statsPermission", reader),
          overlayPermission = overlayPermission ?: throw missingProperty("overlayPermission",
              "overlayPermission", reader),
          appStarted = appStarted ?: throw missingProperty("appStarted", "appStarted", reader),
          serviceStarted = serviceStarted ?: throw missingProperty("serviceStarted",
              "serviceStarted", reader),
          serviceTimer = serviceTimer ?: throw missingProperty("serviceTimer", "serviceTimer",
              reader),
          serviceStartup = serviceStartup ?: throw missingProperty("serviceStartup",
              "serviceStartup", reader),
          appCounter = appCounter ?: throw missingProperty("appCounter", "appCounter", reader),
          activeCounter = activeCounter ?: throw missingProperty("activeCounter",
              "activeCounter", reader),
          fingerprint = fingerprint ?: throw missingProperty("fingerprint", "fingerprint", reader),
          installer = installer ?: throw missingProperty("installer", "installer", reader)
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<InfoResponseData> = this.constructorRef ?:
          InfoResponseData::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also
          { this.constructorRef = it }
      // The extra trailing arguments are the bit mask and a null for the marker parameter; the
      // other arguments go in constructor order, and a missing required field still throws before
      // the call.
      return localConstructor.newInstance(
          version ?: throw missingProperty("version", "version", reader),
          tariff,
          timer ?: throw missingProperty("timer", "timer", reader),
          vpnConnected ?: throw missingProperty("vpnConnected", "vpnConnected", reader),
          statsPermission ?: throw missingProperty("statsPermission", "statsPermission", reader),
          overlayPermission ?: throw missingProperty("overlayPermission", "overlayPermission",
              reader),
          appStarted ?: throw missingProperty("appStarted", "appStarted", reader),
          serviceStarted ?: throw missingProperty("serviceStarted", "serviceStarted", reader),
          serviceTimer ?: throw missingProperty("serviceTimer", "serviceTimer", reader),
          serviceStartup ?: throw missingProperty("serviceStartup", "serviceStartup", reader),
          appCounter ?: throw missingProperty("appCounter", "appCounter", reader),
          activeCounter ?: throw missingProperty("activeCounter", "activeCounter", reader),
          fingerprint ?: throw missingProperty("fingerprint", "fingerprint", reader),
          installer ?: throw missingProperty("installer", "installer", reader),
          mask,
          null
      )
    }
  }

  /**
   * Writes all 14 fields in a fixed order. A null root value throws unless this adapter is wrapped
   * with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: InfoResponseData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("version")
    stringAdapter.toJson(writer, value_.version)
    writer.name("tariff")
    // Goes through the nullable adapter so a null tariff is accepted and written as JSON null.
    nullableStringAdapter.toJson(writer, value_.tariff)
    writer.name("timer")
    intAdapter.toJson(writer, value_.timer)
    writer.name("vpnConnected")
    booleanAdapter.toJson(writer, value_.vpnConnected)
    writer.name("statsPermission")
    booleanAdapter.toJson(writer, value_.statsPermission)
    writer.name("overlayPermission")
    booleanAdapter.toJson(writer, value_.overlayPermission)
    writer.name("appStarted")
    booleanAdapter.toJson(writer, value_.appStarted)
    writer.name("serviceStarted")
    booleanAdapter.toJson(writer, value_.serviceStarted)
    writer.name("serviceTimer")
    longAdapter.toJson(writer, value_.serviceTimer)
    writer.name("serviceStartup")
    booleanAdapter.toJson(writer, value_.serviceStartup)
    writer.name("appCounter")
    intAdapter.toJson(writer, value_.appCounter)
    writer.name("activeCounter")
    intAdapter.toJson(writer, value_.activeCounter)
    writer.name("fingerprint")
    stringAdapter.toJson(writer, value_.fingerprint)
    writer.name("installer")
    stringAdapter.toJson(writer, value_.installer)
    writer.endObject()
  }
}
