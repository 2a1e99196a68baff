package ai.zhen.ui.common.cards

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal hook handed to card composables that need to watch a
 * company. Cards read it via `LocalWatchCompany.current`.
 *
 * Null when no handler is in scope (e.g. previews) so callers can
 * degrade gracefully.
 */
val LocalWatchCompany: ProvidableCompositionLocal<WatchCompanyHandler?> = staticCompositionLocalOf { null }
