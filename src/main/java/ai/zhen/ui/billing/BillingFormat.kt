/*
 * Formats credit counts and reset dates for the billing screen.
 */
package ai.zhen.ui.billing

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale

/**
 * Credits for display: below 10,000 with thousands separators ("9,999"); from 10,000 in 万
 * with at most one decimal, rounded down so the balance is never overstated ("1.2万", "10万").
 */
fun formatCredits(credits: Int): String =
    if (credits < 10_000) String.format(Locale.US, "%,d", credits)
    else BigDecimal(credits).divide(BigDecimal(10_000), 1, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + "万"

/** An ISO timestamp or date as a local "M月d日"; anything unparseable is shown as given. */
fun formatResetDate(resetAt: String): String {
    // First tries a full timestamp with an offset, converted to the device's zone so the shown day
    // is the local one. Then it tries a bare date. If both fail, the input string is returned
    // unchanged.
    val date = runCatching { OffsetDateTime.parse(resetAt).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }
        .recoverCatching { LocalDate.parse(resetAt) }
        .getOrNull() ?: return resetAt
    return "${date.monthValue}月${date.dayOfMonth}日"
}
