/*
 * A serializable record of a TV, with its host and last-seen time.
 */
package dev.solmedor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KnownTv(
    val serial: String,
    val title: String,
    val model: String,
    val host: String,
    val lastSeen: Long,
)
