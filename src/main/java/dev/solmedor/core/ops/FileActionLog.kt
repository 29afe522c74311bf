package dev.solmedor.core.ops

import kotlinx.serialization.json.Json
import java.io.File

/**
 * The action log as a JSON Lines file, one [ActionRecord] per line. The file is read again on
 * every [records] call, so separate instances on the same file agree.
 */
class FileActionLog(private val file: File) : ActionLog {

    /** Records in file order; a missing file is empty and an unreadable line is skipped. */
    override fun records(): List<ActionRecord> {
        if (!file.exists()) return emptyList()
        return file.readLines().filter { it.isNotBlank() }.mapNotNull { line ->
            runCatching { JSON.decodeFromString(ActionRecord.serializer(), line) }.getOrNull()
        }
    }

    override fun append(record: ActionRecord) {
        // The TV's folder may not exist yet on the first write.
        file.parentFile?.mkdirs()
        file.appendText(JSON.encodeToString(ActionRecord.serializer(), record) + "\n")
    }

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
