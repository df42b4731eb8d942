/*
 * Checks the storage permission, save and share calls. save plays the Dart call and then the
 * system's document picker: the answer stays pending until receiveResult delivers the picked
 * file's URI or a cancel. Wallpapers are put in place with setBitmap, which lands in
 * WallpaperManagerShadow's shared map, reset when app is first read so that each test starts with
 * none.
 */
package com.elsatec.minimalmaps

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import hostfix.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveShareTest {
    private val app = RuntimeEnvironment.getApplication().also { WallpaperManagerShadow.reset() }
    private val activity = Robolectric.setupActivity(MainActivity::class.java)

    private fun setWallpapers() {
        val manager = WallpaperManager.getInstance(app)
        // The two sizes differ, so a saved picture's size tells which wallpaper was read.
        manager.setBitmap(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_SYSTEM)
        manager.setBitmap(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_LOCK)
    }

    /**
     * Plays the system's reply to request code 35 with the given results; no results at all is
     * what an interrupted or dismissed request delivers.
     */
    private fun answerPermission(vararg results: Int) =
        activity.onRequestPermissionsResult(35, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), results)

    /** Calls saveWallpaper, then picks the document, or cancels with null. */
    private fun save(format: String, whichBg: Int, document: File?): Answer {
        val answer = activity.call("saveWallpaper", mapOf("shareFormat" to format, "whichBg" to whichBg))
        assertEquals("no answer yet", answer.toString())
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(36, picker.requestCode)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals(setOf(Intent.CATEGORY_OPENABLE), picker.intent.categories)
        assertEquals("image/*", picker.intent.type)
        assertEquals("minimalmap.$format", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(picker.intent,
            if (document == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            document?.let { Intent().setData(Uri.fromFile(it)) })
        return answer
    }

    private fun picture(file: File) = file.readBytes().let { bytes ->
        val kind = if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) "jpeg" else if (bytes[1] == 'P'.code.toByte()) "png" else "?"
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { "$kind ${it.width}x${it.height}" }
    }

    @Test
    fun askStoragePermissionAnswersTheUsersChoice() {
        val denied = activity.call("askStoragePermission")
        // Without the permission held, the call waits for the user's reply to request 35.
        assertEquals("no answer yet", denied.toString())
        assertEquals(35, shadowOf(activity).lastRequestedPermission.requestCode)
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals("success false", denied.toString())

        val closed = activity.call("askStoragePermission")
        answerPermission()
        assertEquals("success false", closed.toString())

        val granted = activity.call("askStoragePermission")
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertEquals("success true", granted.toString())

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Once the permission is held, the answer comes at once and nothing is requested.
        assertEquals("success true", activity.call("askStoragePermission").toString())
    }

    @Test
    fun saveWallpaperWritesThePickedDocument() {
        setWallpapers()
        val jpg = File(app.filesDir, "saved.jpg")
        // Both wallpapers are set but storage permission is missing, so the read fails once the
        // picker returns.
        assertEquals("error -1 Couldn't get wallpaper", save("jpg", WallpaperManager.FLAG_SYSTEM, jpg).toString())

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals("success null", save("jpg", WallpaperManager.FLAG_SYSTEM, jpg).toString())
        // The 40x60 system bitmap, written as JPEG since the format asked for is jpg.
        assertEquals("jpeg 40x60", picture(jpg))
        val png = File(app.filesDir, "saved.png")
        assertEquals("success null", save("png", WallpaperManager.FLAG_LOCK, png).toString())
        assertEquals("png 30x20", picture(png))
        // Cancelling the picker still answers success with null, not an error.
        assertEquals("success null", save("png", WallpaperManager.FLAG_LOCK, null).toString())
    }

    @Test
    fun shareWallpaperOffersTheCachedFile() {
        val arguments = mapOf("shareFormat" to "png", "whichBg" to WallpaperManager.FLAG_SYSTEM)
        // Without any wallpaper the share fails; once they are set it succeeds, though no storage
        // permission was granted.
        assertEquals("error -1 Couldn't get wallpaper", activity.call("shareWallpaper", arguments).toString())

        setWallpapers()
        assertEquals("success null", activity.call("shareWallpaper", arguments).toString())
        // The picture is written to images/bg.png in the cache directory, which the share URI
        // below names through the fileprovider authority.
        assertEquals("png 40x60", picture(File(app.cacheDir, "images/bg.png")))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share wallpaper", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse("content://com.elsatec.minimalmaps.fileprovider/images/bg.png"), send.data)
        assertEquals(send.data, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("image/png", send.type)
        // The receiving app gets read access to the content URI only through this flag.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
