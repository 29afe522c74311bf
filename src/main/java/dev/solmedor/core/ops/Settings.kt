/*
 * Each function only formats a shell string, joining namespace, key and value with single spaces;
 * nothing is run here.
 */
package dev.solmedor.core.ops

/** Builds `settings get|put|delete` commands. */
object Settings {
    fun get(ns: String, key: String) = "settings get $ns $key"

    fun put(ns: String, key: String, value: String) = "settings put $ns $key $value"

    fun delete(ns: String, key: String) = "settings delete $ns $key"
}
