package dev.solmedor.app.data

import kotlinx.serialization.Serializable

/** A newer release to offer: its [version] ("2.8.1") and the page to get it from. */
@Serializable
data class UpdateInfo(val version: String, val url: String)
