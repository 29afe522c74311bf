package dev.solmedor.core.ops

/** The command strings the remote screen sends. Pure + testable, no I/O. */
object RemoteCommands {

    /** The `input keyevent` command for a remote key. */
    fun key(k: RemoteKey): String = "input keyevent ${k.code}"

    /** Open an app's home activity. */
    fun launch(app: TvApp): String = "am start -n ${Commands.component(app.component)}"

    // App listing queries (parsed by RemoteParse). Leanback first on a real TV;
    // a phone/emulator often has none, so Remote falls back to the launcher list.
    const val TV_APPS =
        "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.LEANBACK_LAUNCHER"
    /**
     * Same query with the plain launcher category; Remote runs it only when the leanback output
     * parses to no apps.
     */
    const val PHONE_APPS =
        "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.LAUNCHER"
}
