/*
 * Exposes installed-app lookups to JavaScript through the generated NativeAppsModuleSpec. Each
 * method queries the PackageManager and settles the promise it is given. App entries are maps with
 * name, packageName and icon fields, where icon is an android.resource URI built from the package
 * name and the app's icon resource ID, not image data. tryToGetAppIcon wraps that URI building so
 * that a missing package gives null instead of throwing.
 */
package com.module.apps

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.valtavo.NativeAppsModuleSpec

@ReactModule(name = DeviceAppsModule.NAME)
class DeviceAppsModule(reactContext: ReactApplicationContext) :
    NativeAppsModuleSpec(reactContext) {
    private val packageManager: PackageManager = reactApplicationContext.packageManager

    override fun getName(): String {
        return NAME
    }

    /**
     * Lists only apps that have a MAIN/LAUNCHER activity. An app with several launcher activities
     * appears once for each of them.
     */
    override fun getInstalledApps(promise: Promise) {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(intent, 0)

        val packages = Arguments.createArray()
        for (app in apps) {
            val applicationMap: WritableMap = Arguments.createMap()
            val applicationInfo: ApplicationInfo = app.activityInfo.applicationInfo

            applicationMap.putString(
                "name",
                applicationInfo.loadLabel(packageManager).toString().trim { it <= ' ' }
            )
            applicationMap.putString("packageName", applicationInfo.packageName)
            applicationMap.putString(
                "icon",
                tryToGetAppIcon(applicationInfo.packageName)
            )

            packages.pushMap(applicationMap)
        }

        promise.resolve(packages)
    }

    /**
     * Rejects with a new NameNotFoundException, because tryToGetAppIcon returns null instead of
     * rethrowing.
     */
    override fun getIcon(packageName: String, promise: Promise) {
        val result = tryToGetAppIcon(packageName)
        if (result != null) {
            promise.resolve(result)
        } else {
            promise.reject(NameNotFoundException(packageName))
        }
    }

    override fun isApplicationInstalled(packageName: String, promise: Promise) {
        try {
            // With flags 0, only the exception matters: it resolves false rather than rejecting.
            packageManager.getPackageInfo(packageName, 0)

            promise.resolve(true)
        } catch (e: NameNotFoundException) {
            promise.resolve(false)
        }
    }

    /**
     * Unlike getIcon, this rejects with the original exception from the lookup.
     */
    override fun getApplicationInfo(packageName: String, promise: Promise) {
        try {
            val info = packageManager.getApplicationInfo(packageName, 0)

            val result = Arguments.createMap()
            result.putString("name", info.loadLabel(packageManager).toString().trim { it <= ' ' })
            result.putString("packageName", info.packageName)
            result.putString("icon", getAppIcon(packageName, info.icon))

            promise.resolve(result)
        } catch (e: NameNotFoundException) {
            promise.reject(e)
        }
    }

    private fun tryToGetAppIcon(packageName: String): String? {
        try {
            val info = packageManager.getApplicationInfo(packageName, 0)

            return getAppIcon(packageName, info.icon)
        } catch (e: NameNotFoundException) {
            e.printStackTrace()

            return null
        }
    }


    private fun getAppIcon(packageName: String, applicationIcon: Int): String {
        return Uri.parse("android.resource://${packageName}/${applicationIcon}").toString()
    }

    companion object {
        const val NAME = "DeviceAppsModule"
    }

}
