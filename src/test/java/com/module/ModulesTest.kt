/*
 * Runs DeviceAppsModule, PreferencesModule, PermissionsModule and ImageHelperModule the way JS
 * calls them. Robolectric's package manager, settings, power and app-ops shadows stand in for the
 * system. The tests read all results at once except image loading, which they wait for with await.
 * installMaps adds a launchable package so the apps module has something to list, and the
 * permission tests set each shadow before asking.
 */
package com.module

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.text.SpannableString
import android.text.style.StyleSpan
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.module.apps.DeviceAppsModule
import com.module.image.ImageHelperModule
import com.module.permissions.PermissionsModule
import com.module.preferences.PreferencesModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/** The modules beside VpnModule, each as JS calls it through ModulePackage. */
class ModulesTest : HostTest() {
    /**
     * Installs a package with a launcher activity, so it counts as a launcher app. The default
     * label has spaces around it, which the expected name lacks, so trimming is checked. icon is
     * the resource id from which the expected icon URI is built.
     */
    private fun installMaps(name: String = "com.example.maps", label: CharSequence = "  Maps ") {
        val info = ApplicationInfo().apply {
            packageName = name
            nonLocalizedLabel = label
            icon = 0x7f050001
        }
        // The PackageInfo carries the ApplicationInfo, which holds the label and the icon.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = info.packageName; applicationInfo = info })
        val launcher = ComponentName(info.packageName, "com.example.maps.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    /**
     * Polls up to 200 times, 10 ms apart (about two seconds), idling the main looper each time so
     * posted work can settle the promise. After that it returns unsettled, with resolved and
     * rejected still null.
     */
    private fun Outcome.await(): Outcome {
        repeat(200) {
            if (settled) return this
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }

    @Test
    fun deviceAppsListsLauncherAppsAndAnswersForOnePackage() {
        installMaps()
        val apps: DeviceAppsModule = module("DeviceAppsModule")
        val icon = "android.resource://com.example.maps/${0x7f050001}"

        // getInstalledApps settles before returning, so resolved is read at once.
        val list = Outcome().also { apps.getInstalledApps(it.promise) }.resolved as ReadableArray
        // single fails if the package is listed twice or not at all.
        val maps = (0 until list.size()).map { list.getMap(it)!!.toHashMap() }.single { it["packageName"] == "com.example.maps" }
        // The name comes back trimmed, and the icon is an android.resource URI made of the package
        // and its icon id.
        assertEquals(mapOf("name" to "Maps", "packageName" to "com.example.maps", "icon" to icon), maps)

        val info = Outcome().also { apps.getApplicationInfo("com.example.maps", it.promise) }.resolved as ReadableMap
        assertEquals("Maps", info.getString("name"))
        assertEquals(icon, Outcome().also { apps.getIcon("com.example.maps", it.promise) }.resolved)
        assertEquals(true, Outcome().also { apps.isApplicationInstalled("com.example.maps", it.promise) }.resolved)

        // A styled label is a CharSequence but no String.
        installMaps("com.example.styled", SpannableString(" Styled ").apply { setSpan(StyleSpan(Typeface.BOLD), 1, 7, 0) })
        // Both packages are installed by now, so the list is searched rather than compared whole.
        val styled = Outcome().also { apps.getInstalledApps(it.promise) }.resolved as ReadableArray
        assertTrue("Styled" in (0 until styled.size()).map { styled.getMap(it)!!.getString("name") })
        assertEquals("Styled", (Outcome().also { apps.getApplicationInfo("com.example.styled", it.promise) }.resolved as ReadableMap).getString("name"))
    }

    @Test
    fun deviceAppsRejectsOrAnswersFalseForAnUnknownPackage() {
        val apps: DeviceAppsModule = module("DeviceAppsModule")
        // An unknown package answers false rather than rejecting. getIcon rejects with the package
        // name as its message, and getApplicationInfo only has to reject.
        assertEquals(false, Outcome().also { apps.isApplicationInstalled("com.example.none", it.promise) }.resolved)
        assertEquals("com.example.none", Outcome().also { apps.getIcon("com.example.none", it.promise) }.rejected?.getString("message"))
        assertTrue(Outcome().also { apps.getApplicationInfo("com.example.none", it.promise) }.rejected != null)
    }

    @Test
    fun preferencesKeepOneKeyOfANamedStore() {
        val preferences: PreferencesModule = module("PreferencesModule")
        // Writes land in named stores, so theme under settings and theme under other are kept
        // apart.
        preferences.set2("settings", "theme", "dark", Outcome().promise)
        preferences.set2("settings", "lang", "en", Outcome().promise)
        preferences.set2("other", "theme", "light", Outcome().promise)

        assertEquals("dark", Outcome().also { preferences.get2("settings", "theme", it.promise) }.resolved)
        val all = Outcome().also { preferences.getAll("settings", it.promise) }.resolved as ReadableMap
        // getAll returns only the settings store, so other's theme is absent.
        assertEquals(mapOf("theme" to "dark", "lang" to "en"), all.toHashMap())

        // clear removes one key, after which get2 resolves null.
        preferences.clear("settings", "theme", Outcome().promise)
        assertNull(Outcome().also { preferences.get2("settings", "theme", it.promise) }.resolved)
        // clearAll empties only the named store; other still holds light.
        preferences.clearAll("settings", Outcome().promise)
        assertEquals(emptyMap<String, Any>(), (Outcome().also { preferences.getAll("settings", it.promise) }.resolved as ReadableMap).toHashMap())
        assertEquals("light", Outcome().also { preferences.get2("other", "theme", it.promise) }.resolved)
    }

    @Test
    fun permissionChecksAnswerFromTheSystem() {
        val permissions: PermissionsModule = module("PermissionsModule")
        // needManageOverlayPermission answers true exactly when the app cannot draw overlays.
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(true, Outcome().also { permissions.needManageOverlayPermission(it.promise) }.resolved)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(false, Outcome().also { permissions.needManageOverlayPermission(it.promise) }.resolved)
        ShadowSettings.setCanDrawOverlays(false)
        // SDK_INT is static for the whole process, so it is restored in finally even when an
        // assertion fails.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // At API 28 with overlays off, both the module and PermissionsManager called directly
            // must still answer true.
            assertEquals(true, Outcome().also { permissions.needManageOverlayPermission(it.promise) }.resolved)
            assertTrue(com.valtavo.permissions.PermissionsManager.needManageOverlayPermission(app))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        // The answer is false until the power manager lists the app as ignoring battery
        // optimizations.
        assertEquals(false, Outcome().also { permissions.hasIgnoreBatteryOptimizationPermission(it.promise) }.resolved)
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, Outcome().also { permissions.hasIgnoreBatteryOptimizationPermission(it.promise) }.resolved)

        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Usage stats count as granted only in MODE_ALLOWED; MODE_IGNORED gives false.
        for ((mode, granted) in listOf(AppOpsManager.MODE_IGNORED to false, AppOpsManager.MODE_ALLOWED to true)) {
            appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, mode)
            assertEquals(granted, Outcome().also { permissions.hasUsageStatsPermission(it.promise) }.resolved)
        }
    }

    @Test
    fun permissionRequestsOpenThePackageScreenElseTheGenericOne() {
        val permissions: PermissionsModule = module("PermissionsModule")
        // Registering an activity for the package-specific intent makes it resolvable, so the
        // module opens it rather than the generic screen.
        val packageScreen = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", app.packageName, null))
        shadowOf(app.packageManager).addResolveInfoForIntent(packageScreen, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "Overlay" }
        })

        permissions.requestManageOverlayPermission(Outcome().promise)
        // The module starts the screen from the host's resumed activity, so that is where the
        // started intent is read.
        val specific = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, specific.action)
        assertEquals("package:${app.packageName}", specific.dataString)

        // No resolver is registered for these two, so each opens a screen with no package data,
        // and still settles its promise.
        for (request in listOf(permissions::requestUsageStatsPermission, permissions::requestIgnoreBatteryOptimizationPermission)) {
            val outcome = Outcome()
            request(outcome.promise)
            assertTrue(outcome.settled)
            assertNull(shadowOf(host.activity).nextStartedActivity.data)
        }
    }

    @Test
    fun imageHelperTurnsADrawableUriIntoAPngDataUriAndRejectsABadOne() {
        val images: ImageHelperModule = module("ImageHelperModule")
        // await gives loading up to about two seconds of looper time.
        val png = Outcome().also { images.getBase64FromUri("android.resource://${app.packageName}/${android.R.drawable.ic_dialog_info}", it.promise) }.await()
        // Only the prefix is compared, since the encoded body depends on the drawable.
        assertTrue((png.resolved as String).startsWith("data:image/png;base64,iVBORw0KGgo"))

        // There are three bad inputs: a string that is no resource URI, a non-numeric id, and a
        // package that does not exist.
        val messages = listOf("nothing", "android.resource://${app.packageName}/abc", "android.resource://com.example.none/1").map { uri ->
            Outcome().also { images.getBase64FromUri(uri, it.promise) }.await().rejected?.getString("message")
        }
        // The first two fail with fixed messages; for the missing package the message only has to
        // be non-empty.
        assertEquals(listOf("Invalid resource URI format", "Invalid resource ID"), messages.take(2))
        assertFalse(messages[2].isNullOrEmpty())
    }
}
