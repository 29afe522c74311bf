/*
 * Copies APK bytes to a cache file so PackageManager can parse it, then reads the app label or
 * renders the icon to a PNG saved at Store.iconFile. Both methods return null unless the archive's
 * package name matches pkg. They point sourceDir and publicSourceDir at the temp file so resources
 * load from it. The temp file is deleted in finally on every path.
 */
package dev.solmedor.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream

class ApkIcons(private val context: Context, private val store: Store) {

    /**
     * Also returns null when the trimmed label is empty or equals pkg, so a bare package name
     * never counts as a label.
     */
    fun labelFromApk(pkg: String, apk: ByteArray): String? {
        val tmp = File(context.cacheDir, "apk/$pkg.label.apk")
        tmp.parentFile?.mkdirs()
        tmp.writeBytes(apk)
        try {
            val pm = context.packageManager
            val info = pm.getPackageArchiveInfo(tmp.path, 0) ?: return null
            val app = info.applicationInfo ?: return null
            if (info.packageName != pkg) return null
            app.sourceDir = tmp.path
            app.publicSourceDir = tmp.path
            return app.loadLabel(pm).toString().trim().takeIf { it.isNotEmpty() && it != pkg }
        } finally {
            tmp.delete()
        }
    }

    fun iconFromApk(pkg: String, apk: ByteArray): String? {
        val tmp = File(context.cacheDir, "apk/$pkg.apk")
        tmp.parentFile?.mkdirs()
        tmp.writeBytes(apk)
        try {
            val pm = context.packageManager
            val info = pm.getPackageArchiveInfo(tmp.path, 0) ?: return null
            val app = info.applicationInfo ?: return null
            // An icon id of 0 means the manifest declares no icon, so the method returns null.
            if (info.packageName != pkg || app.icon == 0) return null
            app.sourceDir = tmp.path
            app.publicSourceDir = tmp.path
            val drawable = app.loadIcon(pm) ?: return null
            // Scales the drawable into a fixed 144×144 ARGB bitmap.
            val bmp = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, 144, 144)
            drawable.draw(Canvas(bmp))
            val out = store.iconFile(pkg)
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return out.path
        } finally {
            tmp.delete()
        }
    }
}
