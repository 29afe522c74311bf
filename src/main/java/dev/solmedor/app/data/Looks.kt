/*
 * Loads a theme from assets under themes/<id> into a LookFiles: the config text, an optional
 * wallpaper.jpg, every jpg, jpeg, png or webp in wallpapers sorted by name, and optional captions.
 */
package dev.solmedor.app.data

import android.content.res.AssetManager
import dev.solmedor.core.ops.LookFiles

object Looks {
    fun load(assets: AssetManager, id: String): LookFiles? = try {
        val base = "themes/$id"
        // Without config.json the whole load returns null, and any other exception here also
        // yields null.
        val cfg = read(assets, base, "config.json")?.decodeToString() ?: return null
        val names = assets.list("$base/wallpapers").orEmpty()
            .filter { it.matches(Regex("(?i).+\\.(jpe?g|png|webp)")) }
            .sorted()
        val wallpaper = read(assets, base, "wallpaper.jpg")
        val wallFiles = names
            .map { name -> name to assets.open("$base/wallpapers/$name").use { it.readBytes() } }
        LookFiles(
            id,
            cfg,
            wallpaper,
            wallFiles,
            read(assets, base, "wallpapers/captions.txt"),
        )
    } catch (_: Throwable) { null }

    private fun read(am: AssetManager, base: String, path: String): ByteArray? = try {
        am.open("$base/$path").use { it.readBytes() }
    } catch (_: Throwable) { null }
}
