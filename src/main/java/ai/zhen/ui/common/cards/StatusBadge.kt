package ai.zhen.ui.common.cards

import androidx.compose.ui.graphics.Color

/**
 * Private, so only code in this file can create or read it.
 */
private data class StatusBadge(val text: String, val color: Color)
