package dev.solmedor.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.InputStream

/** A photo made ready for the TV: [jpeg] is [width]×[height]; [originalBytes] is the picked file's size. */
class WallpaperImage(val jpeg: ByteArray, val width: Int, val height: Int, val originalBytes: Long)

/** Turns a phone photo into a TV wallpaper: upright, cropped to 16:9, at most 1920×1080, JPEG. */
object Wallpaper {
    private const val W = 1920
    private const val H = 1080

    /**
     * [open] is called once per pass (bounds, orientation, pixels). Null when the file is no
     * image that can be decoded.
     */
    fun fromPhoto(size: Long, open: () -> InputStream): WallpaperImage? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val degrees = when (runCatching { open().use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) } }.getOrNull()) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        val turned = degrees == 90 || degrees == 270
        val (w, h) = if (turned) bounds.outHeight to bounds.outWidth else bounds.outWidth to bounds.outHeight
        // Halve while the result still covers the frame.
        var sample = 1
        while (w / (sample * 2) >= W && h / (sample * 2) >= H) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val src = open().use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val upright = if (degrees == 0) src else
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        // Centre crop to 16:9, then scale down (never up) to the frame.
        val cw = minOf(upright.width, upright.height * W / H)
        val ch = minOf(upright.height, upright.width * H / W)
        val ow = minOf(cw, W)
        val oh = (ch.toLong() * ow / cw).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
        val left = (upright.width - cw) / 2
        val top = (upright.height - ch) / 2
        Canvas(out).drawBitmap(
            upright,
            Rect(left, top, left + cw, top + ch),
            Rect(0, 0, ow, oh),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        val jpeg = ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        WallpaperImage(jpeg, ow, oh, size)
    }.getOrNull()
}
