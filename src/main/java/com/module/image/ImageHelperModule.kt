/*
 * Exposes a React Native method that loads a drawable from an installed app's resources, by
 * package name and numeric ID, and returns it as a PNG data URI. getBase64FromUri parses the URI
 * and fetches the drawable on an IO coroutine. It rasterizes the drawable through
 * getBitmapFromDrawable, then settles the promise on the main thread. Any exception along the way
 * becomes a rejection with code ERROR.
 */
package com.module.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import androidx.core.content.res.ResourcesCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.valtavo.NativeImageModuleSpec
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@ReactModule(name = ImageHelperModule.NAME)
class ImageHelperModule(reactContext: ReactApplicationContext) :
    NativeImageModuleSpec(reactContext) {

    companion object {
        const val NAME = "ImageHelperModule"
    }

    override fun getName(): String = NAME

    /**
     * Converts a drawable resource URI to a base64-encoded PNG data URI.
     *
     * @param uri The resource URI; the third "/"-separated part is the package name
     * and the fourth is the numeric resource ID.
     * @param promise The promise to resolve or reject the result.
     */
    override fun getBase64FromUri(uri: String, promise: Promise) {
        // A fresh IO scope keeps resource loading and encoding off the calling thread; the promise
        // is settled from inside it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val parts = uri.split("/")
                if (parts.size < 4) throw IllegalArgumentException("Invalid resource URI format")

                val packageName = parts[2]
                val resId = parts[3].toIntOrNull() // Convert to Int or null if invalid
                    ?: throw IllegalArgumentException("Invalid resource ID")

                val context = reactApplicationContext
                val packageManager = context.packageManager
                // An unknown package throws here, and the catch turns that into a rejection.
                val resources = packageManager.getResourcesForApplication(packageName)

                val drawable = ResourcesCompat.getDrawable(resources, resId, context.theme)
                    ?: throw IllegalArgumentException("Drawable not found for resource ID $resId")

                val bitmap = getBitmapFromDrawable(drawable)

                val outputStream = ByteArrayOutputStream()
                // PNG is lossless, so quality 100 has no effect, and the DEFAULT flag inserts line
                // breaks into the Base64 text.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                val byteArray = outputStream.toByteArray()
                val base64 = Base64.encodeToString(byteArray, Base64.DEFAULT)

                withContext(Dispatchers.Main) {
                    promise.resolve("data:image/png;base64,$base64")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    promise.reject("ERROR", e.message)
                }
            }
        }
    }

    /**
     * Converts a drawable resource into a Bitmap.
     */
    private fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
        // BitmapDrawables hand back their own bitmap; others are drawn onto a new ARGB_8888 bitmap
        // at intrinsic size, falling back to 100 px per side when that size is zero or negative.
        return if (drawable is BitmapDrawable) {
            drawable.bitmap!!
        } else {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth.takeIf { it > 0 } ?: 100,
                drawable.intrinsicHeight.takeIf { it > 0 } ?: 100,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // Bounds spanning the whole canvas make the drawable fill the new bitmap.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        }
    }
}
