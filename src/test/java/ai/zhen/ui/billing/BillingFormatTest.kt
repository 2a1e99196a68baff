package ai.zhen.ui.billing

import org.junit.Assert.assertEquals
import org.junit.Test

class BillingFormatTest {
    @Test
    fun formatCredits_groupsBelowTenThousandThenRoundsDownInWan() {
        assertEquals("0", formatCredits(0))
        assertEquals("9,999", formatCredits(9_999))
        assertEquals("1万", formatCredits(10_000))
        assertEquals("1.2万", formatCredits(12_999))
        assertEquals("123.4万", formatCredits(1_234_567))
    }

    @Test
    fun formatResetDate_readsDatesAndKeepsUnparseableText() {
        assertEquals("7月1日", formatResetDate("2025-07-01"))
        assertEquals("下月初", formatResetDate("下月初"))
    }
}
