package dev.solmedor.core.ops

/** The named remote keys the screen binds to. Each maps to an `input keyevent`. */
enum class RemoteKey(val code: String) {
    /**
     * Each code goes to input keyevent as written, so UP sends "input keyevent KEYCODE_DPAD_UP".
     */
    UP("KEYCODE_DPAD_UP"),
    DOWN("KEYCODE_DPAD_DOWN"),
    LEFT("KEYCODE_DPAD_LEFT"),
    RIGHT("KEYCODE_DPAD_RIGHT"),
    OK("KEYCODE_DPAD_CENTER"),
    BACK("KEYCODE_BACK"),
    HOME("KEYCODE_HOME"),
    MENU("KEYCODE_MENU"),
    VOLUME_UP("KEYCODE_VOLUME_UP"),
    VOLUME_DOWN("KEYCODE_VOLUME_DOWN"),
    MUTE("KEYCODE_VOLUME_MUTE"),
    POWER("KEYCODE_POWER"),
    PLAY_PAUSE("KEYCODE_MEDIA_PLAY_PAUSE"),
    REWIND("KEYCODE_MEDIA_REWIND"),
    FAST_FORWARD("KEYCODE_MEDIA_FAST_FORWARD"),
    // Text editing: Del erases a char, Enter submits the field.
    DELETE("KEYCODE_DEL"),
    ENTER("KEYCODE_ENTER"),
}
