package dev.solmedor.core.ops

import dev.solmedor.core.lists.HomeApp
import dev.solmedor.core.lists.PackageName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * how we push launcher looks to the styled launcher's config dir:
 *
 *     config.json            -- preset flags (merged: theme + your dock)
 *     theme_revision         -- written last
 *     wallpaper.jpg
 *     wallpapers/<name> + captions.txt
 *
 * each file is staged first and then copied in.
 */
class LauncherLook(
    private val tv: TvShell,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val pkg = HomeApp.STYLED.pkg

    suspend fun apply(look: LookFiles): Boolean {
        // nothing is staged or written unless the config dir step reports "ok"; apply then returns
        // false.
        if (!Parse.lines(tv.run(Commands.makeConfigDir(pkg))).contains("ok")) return false

        // keep your dock: never clobber a user's pinned row. merge the
        // theme's flags with the dock they already have.
        val dock = currentDock()
        put("config.json", merged(look.config, dock).toByteArray())

        // a look without wallpaper.jpg deletes the previous look's file, so it cannot linger.
        look.wallpaper?.let { put("wallpaper.jpg", it) } ?: tv.run(Commands.lookDelete(pkg, "wallpaper.jpg"))
        // the wallpapers dir is cleared first, so only this look's extras remain.
        tv.run(Commands.lookClearWallpapers(pkg))
        look.wallpapers.forEach { (name, bytes) -> put("wallpapers/$name", bytes) }
        look.captions?.let { put("wallpapers/captions.txt", it) } ?: tv.run(Commands.lookDelete(pkg, "wallpapers/captions.txt"))

        // revision LAST, after every other file.
        put("theme_revision", clock().toString().toByteArray())
        // success means only that the restart output contained "restarted"; put results are not
        // checked.
        return Parse.lines(tv.run(Commands.restartLook(pkg))).contains("restarted")
    }

    /** push a dock preset, merged with nothing else (a dock-only edit). */
    suspend fun writeDock(dockApps: List<String>) {
        if (!Parse.lines(tv.run(Commands.makeConfigDir(pkg))).contains("ok")) return
        // this replaces config.json whole, so any theme flags in it are dropped.
        put("config.json", Commands.dockConfig(dockApps).toByteArray())
        put("theme_revision", clock().toString().toByteArray())
    }

    // staging then copying in means a file is only placed after its bytes are fully pushed.
    private suspend fun put(name: String, bytes: ByteArray) {
        tv.push(bytes, Commands.lookStage(name))
        tv.run(Commands.lookPut(pkg, name))
    }

    // any failure, such as no '{', missing dock_apps or bad JSON, gives an empty dock. Invalid
    // package names are dropped.
    private suspend fun currentDock(): List<String> = runCatching {
        val raw = tv.run(Commands.lookReadConfig(pkg))
        // skips any text printed before the JSON.
        val json = raw.substring(raw.indexOf('{'))
        Json.parseToJsonElement(json).jsonObject["dock_apps"]!!.jsonArray.map { it.jsonPrimitive.content }
            .filter(PackageName::isValid)
    }.getOrDefault(emptyList())

    companion object {
        /** theme flags + the user's own dock + editability defaults. */
        fun merged(config: String, dock: List<String>): String {
            // an unparseable theme is treated as an empty object.
            val theme: JsonObject = runCatching {
                Json.parseToJsonElement(config).jsonObject
            }.getOrDefault(JsonObject(emptyMap()))
            val out = theme.toMutableMap()
            // with no current dock, the theme's own dock_apps is removed too. Example: {"a":false}
            // plus ["x.y"] gives {"a":false,"dock_apps":["x.y"]}.
            if (dock.isNotEmpty()) out["dock_apps"] = JsonArray(dock.map(::JsonPrimitive))
            else out.remove("dock_apps")
            // anything not explicitly set stays the user's call (editable).
            Commands.EDITABLE_HOME.forEach { out.putIfAbsent(it, JsonPrimitive(true)) }
            return JsonObject(out).toString() + "\n"
        }
    }
}
