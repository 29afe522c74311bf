package dev.solmedor.core.ops

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The TV's package state before anything is changed: what was installed and what was off. */
@Serializable
data class Backup(
    val serial: String,
    val takenAt: Long,
    val packages: List<String>,
    val disabled: List<String>,
) {
    fun toJson(): String = JSON.encodeToString(serializer(), this)

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }

        fun fromJson(text: String): Backup = JSON.decodeFromString(serializer(), text)
    }
}
