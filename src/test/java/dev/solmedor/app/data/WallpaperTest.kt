/*
 * Builds real JPEGs on Robolectric's native graphics and runs them through Wallpaper.fromPhoto,
 * which takes a byte count and a stream opener. The test checks that the output is a 16:9 JPEG
 * cropped from the centre, that EXIF rotation is applied before cropping, and that bytes which
 * aren't an image give null.
 */
package dev.solmedor.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes the bitmap to a temporary file so that ExifInterface can set the orientation tag in
     * place, then returns the file's bytes.
     */
    private fun jpeg(w: Int, h: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): ByteArray {
        // Red, with blue bands at the left and right edges that a 16:9 crop cuts off.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val blue = Paint().apply { color = Color.BLUE }
        // Each band is w/20 wide: at 4000 px wide, that is 200 px on each side.
        Canvas(bmp).apply { drawRect(0f, 0f, w / 20f, h.toFloat(), blue); drawRect(w - w / 20f, 0f, w.toFloat(), h.toFloat(), blue) }
        val f = tmp.newFile()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(f).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes() }
        return f.readBytes()
    }

    @Test
    fun photoBecomesAnUprightFrameSizedJpeg() {
        val bytes = jpeg(4000, 2000)
        val img = Wallpaper.fromPhoto(bytes.size.toLong()) { bytes.inputStream() }!!
        assertEquals(listOf(1920, 1080, bytes.size), listOf(img.width, img.height, img.originalBytes.toInt()))
        val back = BitmapFactory.decodeByteArray(img.jpeg, 0, img.jpeg.size)
        assertEquals(1920 to 1080, back.width to back.height)
        // Pixel x=2 sits where the left blue band was. A 16:9 crop of a 2000 px height is about
        // 3555 px wide, which trims about 222 px from each side, more than the 200 px band, before
        // scaling to 1920 by 1080.
        assertTrue(Color.red(back.getPixel(2, 540)) > 200 && Color.blue(back.getPixel(2, 540)) < 60)

        // A portrait-held shot stored sideways comes out turned upright: wider than high.
        val side = jpeg(1000, 3000, ExifInterface.ORIENTATION_ROTATE_90)
        val turned = Wallpaper.fromPhoto(side.size.toLong()) { side.inputStream() }!!
        // Turned upright, the photo is 3000 by 1000. A 16:9 crop at height 1000 is 1777 wide, and
        // the result is not enlarged to 1920 by 1080.
        assertEquals(1777 to 1000, turned.width to turned.height)

        assertNull(Wallpaper.fromPhoto(3) { byteArrayOf(1, 2, 3).inputStream() })
    }
}
