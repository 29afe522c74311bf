// Stand-in for the Kadb library's com.flyfishxu.kadb.exception.AdbAuthException (see ../Kadb.kt).
package com.flyfishxu.kadb.exception

import java.io.IOException

/** The device ended the connection during AUTH: the key was refused or never allowed. */
class AdbAuthException(message: String, cause: Throwable? = null) : IOException(message, cause)
