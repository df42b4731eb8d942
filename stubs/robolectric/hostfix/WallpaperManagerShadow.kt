// Robolectric host fix, registered for every run and test in robolectric.properties: Robolectric
// 4.18.1's own WallpaperManager shadow fails to load on SDK 35 (NoClassDefFoundError:
// android.app.wallpaper.WallpaperDescription). This one keeps the bitmap set for each screen (flag 1
// system, 2 lock, 3 both), serves getWallpaperFile as a readable PNG, and the desired size that
// suggestDesiredDimensions gave (0 until then).
package hostfix

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(WallpaperManager::class)
class WallpaperManagerShadow {
    companion object {
        /** The bitmap set for each screen, by WallpaperManager.FLAG_SYSTEM and FLAG_LOCK. */
        @JvmField
        val wallpapers = HashMap<Int, Bitmap>()
        private var desiredWidth = 0
        private var desiredHeight = 0
        private var lastId = 0

        /** Robolectric calls no resetter of a shadow named in robolectric.properties: tests call this. */
        @JvmStatic
        fun reset() {
            wallpapers.clear()
            desiredWidth = 0
            desiredHeight = 0
            lastId = 0
        }
    }

    @Implementation
    protected fun suggestDesiredDimensions(minimumWidth: Int, minimumHeight: Int) {
        desiredWidth = minimumWidth
        desiredHeight = minimumHeight
    }

    @Implementation
    protected fun getDesiredMinimumWidth() = desiredWidth

    @Implementation
    protected fun getDesiredMinimumHeight() = desiredHeight

    /**
     * visibleCropHint and allowBackup are ignored, and the whole bitmap object is stored
     * uncropped.
     */
    @Implementation
    protected fun setBitmap(bitmap: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        for (flag in listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK)) {
            if (which and flag != 0) wallpapers[flag] = bitmap
        }
        return ++lastId
    }

    @Implementation
    protected fun getWallpaperFile(which: Int): ParcelFileDescriptor? {
        // Any flag but 1 or 2, 3 included, gives null here, where Android throws
        // IllegalArgumentException.
        val bitmap = wallpapers[which] ?: return null
        val file = File.createTempFile("wallpaper", ".png")
        file.deleteOnExit()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
