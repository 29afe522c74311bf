package dev.solmedor.core.ops

/**
 * everything one launcher look needs: a config.json (preset flags) and
 * optionally wallpapers, already as bytes.
 */
class LookFiles(
    /** id for this look. */
    val id: String,
    /** the config.json as text. */
    val config: String,
    /** wallpaper.jpg bytes, if the look ships one. */
    val wallpaper: ByteArray? = null,
    /** extra wallpapers as (filename, bytes). */
    val wallpapers: List<Pair<String, ByteArray>> = emptyList(),
    /** captions.txt contents, if any. */
    val captions: ByteArray? = null,
) {
    init {
        require(NAME.matches(id))
        wallpapers.forEach { require(NAME.matches(it.first)) { "unsupported wallpaper name" } }
    }
    /**
     * 1 to 64 chars with no slash, and never a leading '.' or '-'. This keeps "wallpapers/$name"
     * inside that dir.
     */
    companion object { val NAME = "^[A-Za-z0-9_][A-Za-z0-9_.-]{0,63}$".toRegex() }
}
