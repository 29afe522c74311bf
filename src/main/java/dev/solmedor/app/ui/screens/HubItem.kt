/*
 * Bundles one hub entry's icon, title, colours and click action, with an optional badge that
 * defaults to null.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class HubItem(
    val icon: ImageVector,
    val title: String,
    val bg: Color,
    val fg: Color,
    val badge: String? = null,
    val onClick: () -> Unit,
)
