/*
 * Drives the library's modules from a script outside React Native, under Robolectric. run reads
 * the call file, skips blank and # lines, and invokes each named module method by reflection. It
 * converts the JSON arguments with toJava and passes a fresh tracked Promise wherever the method
 * takes one. After each call it lets the host deliver pending work, answers a consent request, and
 * delivers again. Then it waits for that call's promises and prints the notification if its text
 * changed; the open set links each promise to that wait.
 */
package example

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.module.ModulePackage
import com.module.PackageConfig
import com.module.vpn.VpnModuleInitializer
import com.module.vpn.VpnServer
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AndroidHost
import stubs.HostReactContext

/** The app: its Application starts the library once, with the resources it would give. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        VpnModuleInitializer.init(
            this,
            PackageConfig(android.R.drawable.ic_dialog_info, android.R.color.holo_blue_dark, android.R.string.untitled),
        )
    }
}

/**
 * Plays the React Native host: reads calls from the file named by -Dcalls, one a line, as
 * `Module.method` followed by its arguments as JSON values separated by commas, and calls them on
 * the modules that ModulePackage gives. It prints each promise's outcome, each event that reached
 * JS, and the text of VpnServer's notification whenever it changes. The VPN consent dialog is
 * answered with allow, or deny with -Dconsent=deny.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class Example {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = AndroidHost(app)
    private val react = HostReactContext(app)
    /**
     * Modules are created on first use; a name that gave null is asked for again on every call,
     * since getOrPut treats a stored null as absent.
     */
    private val modules = mutableMapOf<String, NativeModule?>()
    /**
     * Holds the last notification text seen, so printNotification prints only changes; it is empty
     * until a notification is found.
     */
    private var notification = ""
    /**
     * Holds tokens of promises not yet settled; it is synchronized so a promise settled off the
     * test thread can remove its token while awaitPromises reads the size.
     */
    private val open = java.util.Collections.synchronizedSet(mutableSetOf<Any>())

    @Test
    fun run() {
        // When -Dcalls is absent, the default path is resolved against the working directory.
        val calls = File(System.getProperty("calls") ?: "example/calls.txt").readLines()
        // Any value other than deny, including no value, means allow.
        val allow = System.getProperty("consent") != "deny"
        // The context is resumed on the host's activity before any call, so calls that look for
        // the current activity find it.
        react.onHostResume(host.activity)
        // A null payload prints as an empty string after the event name.
        react.onEvent = java.util.function.Consumer { println("event ${it.name} ${it.payload ?: ""}") }
        host.requireConsent()
        // Lines are trimmed before the # test, so an indented comment line is still skipped.
        for (line in calls.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            call(line)
            // The first deliver runs work the call posted, the answer is given if consent was
            // asked, and the second deliver runs what follows the answer before the wait starts.
            host.deliver()
            host.answerConsent(react, allow)
            host.deliver()
            // Only the target labels the pending lines: for "VpnModule.isRunning" any arguments
            // after the space are dropped.
            awaitPromises(line.substringBefore(' '))
            printNotification()
        }
    }

    /**
     * Splits the line at its first space: `VpnModule.onAclChanges "a", null` gives module
     * VpnModule, method onAclChanges and the JSON array ["a", null]. The first public method with
     * that name is used, and the JSON values fill its non-Promise parameters from left to right.
     */
    private fun call(line: String) {
        val target = line.substringBefore(' ')
        // With limit 2, any further dots stay in the method part; a target with no dot fails the
        // destructuring.
        val (moduleName, methodName) = target.split('.', limit = 2)
        // Wrapping the text after the first space in brackets turns the comma-separated values
        // into one JSON array; a line with no space gives [].
        val arguments = Json.parseToJsonElement("[${line.substringAfter(' ', "")}]").jsonArray
        val module = modules.getOrPut(moduleName) { ModulePackage().getModule(moduleName, react) }
            ?: return println("no module $moduleName")
        val method = module.javaClass.methods.first { it.name == methodName }
        var next = 0
        // next counts only JSON values used, so a Promise parameter between others consumes none.
        val values = method.parameterTypes.map { type ->
            if (type == Promise::class.java) promise(target) else toJava(arguments[next++], type)
        }
        method.invoke(module, *values.toTypedArray())
    }

    /**
     * Each promise adds a fresh token to open and removes it on either outcome, which is what
     * awaitPromises counts. Resolve prints the first argument shortened, and reject prints the
     * message key of its map.
     */
    private fun promise(target: String): Promise {
        val token = Any().also { open.add(it) }
        return PromiseImpl(
            { open.remove(token); println("$target resolved ${shorten(it.firstOrNull())}") },
            { open.remove(token); println("$target rejected ${(it.firstOrNull() as? ReadableMap)?.getString("message")}") },
        )
    }

    /** Keeps the main looper running until the call's promises settle, for at most five seconds. */
    private fun awaitPromises(target: String) {
        // The loop ends at this deadline or as soon as open is empty, whichever comes first.
        val deadline = System.currentTimeMillis() + 5_000
        while (open.isNotEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            // Delivering inside the loop lets main-looper work run, so promises that settle there
            // can do so.
            host.deliver()
        }
        // Prints one pending line per unsettled promise, then empties the set so a late promise is
        // not counted against the next call; a later settle still prints, and its remove finds
        // nothing.
        repeat(open.size) { println("$target pending") }
        open.clear()
    }

    /**
     * Text over 60 characters becomes its first 60 plus an ellipsis; null prints as "null".
     */
    private fun shorten(value: Any?) = value.toString().let { if (it.length > 60) it.take(60) + "…" else it }

    /**
     * Objects and arrays convert whatever the parameter type is. An int parameter takes the number
     * truncated, so 2.9 gives 2, and a boolean parameter takes true or false. Otherwise strings
     * stay strings and other literals become Boolean or Double. Nested values pass through with a
     * generic type, so numbers inside maps and arrays arrive as Double.
     */
    private fun toJava(element: JsonElement, type: Class<*>): Any? = when {
        element is JsonNull -> null
        element is JsonObject -> JavaOnlyMap().apply {
            element.forEach { (key, value) ->
                when (value) {
                    is JsonObject -> putMap(key, toJava(value, ReadableMap::class.java) as ReadableMap)
                    is JsonArray -> putArray(key, toJava(value, ReadableArray::class.java) as ReadableArray)
                    else -> toJava(value, Any::class.java).let { if (it == null) putNull(key) else merge(JavaOnlyMap.of(key, it)) }
                }
            }
        }
        element is JsonArray -> JavaOnlyArray.from(element.map { toJava(it, Any::class.java) })
        type == Int::class.javaPrimitiveType -> (element as JsonPrimitive).doubleOrNull!!.toInt()
        type == Boolean::class.javaPrimitiveType -> (element as JsonPrimitive).booleanOrNull!!
        element is JsonPrimitive && element.isString -> element.content
        else -> (element as JsonPrimitive).booleanOrNull ?: element.doubleOrNull
    }

    /**
     * Looks up the posted notification by id first, else the service's last foreground
     * notification, and prints nothing if neither exists. A title "T", text "X" and one action "A"
     * give "T: X [A]".
     */
    private fun printNotification() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(manager).getNotification(VpnServer.FOREGROUND_NOTIFICATION_ID)
            ?: host.vpnServer?.let { shadowOf(it).lastForegroundNotification }
            ?: return
        val extras = shown.extras
        val text = "${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}" +
            shown.actions.orEmpty().joinToString("") { " [${it.title}]" }
        // The text is stored whether or not it is printed, so the next call compares against it.
        if (text != notification) println("notification $text")
        notification = text
    }
}
