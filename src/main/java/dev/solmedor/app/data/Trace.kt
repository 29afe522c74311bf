package dev.solmedor.app.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The diagnostic log. Each [line] gets a time stamp and is appended to `trace.log` in [dir]
 * (the previous file is kept as `trace.log.1` once it passes [MAX_BYTES]), so a report also
 * covers the last runs. Lines arrive from IO threads and from Main, hence the lock.
 *
 * [export] builds the text that is shared or sent with feedback, with serial numbers, IP
 * addresses and Wi-Fi names removed.
 */
class Trace(private val dir: File) {
    private val file = File(dir, "trace.log")
    private val old = File(dir, "trace.log.1")
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun line(s: String) {
        // A failed write loses the line, never the caller's work.
        runCatching {
            dir.mkdirs()
            if (file.length() > MAX_BYTES) { old.delete(); file.renameTo(old) }
            file.appendText("${stamp.format(Date())} $s\n")
        }
    }

    /** Same as [line]; handed on as a `(String) -> Unit`. */
    fun log(s: String) = line(s)

    /** [header], the log, then each of [sections] under its name; all of it redacted. */
    @Synchronized
    fun export(header: String, sections: Map<String, String>, serials: List<String>): String {
        val log = listOf(old, file).joinToString("") { runCatching { it.readText() }.getOrDefault("") }
        val text = buildString {
            appendLine(header.trimEnd())
            appendLine().appendLine("--- log ---").append(log)
            sections.forEach { (name, body) -> appendLine().appendLine("--- $name ---").appendLine(body) }
        }
        return redact(text, serials + SERIAL_PROP.findAll(text).map { it.groupValues[1] })
    }

    companion object {
        private const val MAX_BYTES = 256 * 1024

        // getprop output: [ro.serialno]: [ABC123], [ro.boot.serialno]: [ABC123]
        private val SERIAL_PROP = Regex("""\[ro\.(?:boot\.)?serialno]:\s*\[([^\]\n]*)]""")
        private val IPV4 = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
        private const val H = "[0-9A-Fa-f]{1,4}"
        // Eight groups, or a "::" form. Times such as 12:34:56 have neither.
        private val IPV6 = Regex("""(?<![\w:])(?:$H(?::$H){7}|(?:$H(?::$H)*)?::$H(?::$H)*|$H(?::$H)*::)(?:%\w+)?(?![\w:])""")
        // SSID: "Home", ssid=Home, "ssid":"Home", Wi-Fi name: Home
        private val WIFI = Regex("""(?i)(\b(?:b?ssid|wi-?fi[ _-]?name)\b["']?\s*[:=]\s*)("[^"\n]*"|'[^'\n]*'|[^\s,;]+)""")

        private fun redact(text: String, serials: List<String>): String {
            var t = serials.filter { it.isNotBlank() }.distinct()
                .fold(text) { acc, s -> acc.replace(s, "<serial>", ignoreCase = true) }
            t = WIFI.replace(t) { it.groupValues[1] + "<wifi>" }
            t = IPV4.replace(t, "<ip>")
            return IPV6.replace(t, "<ip>")
        }
    }
}
