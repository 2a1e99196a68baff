/*
 * Checks that Verticals.labelForTags takes the first tag, in list order, that names a vertical.
 * Unknown-only, empty or null tags all give GENERAL_LABEL.
 */
package ai.zhen.ui.templates

import org.junit.Assert.assertEquals
import org.junit.Test

class VerticalsTest {
    @Test
    fun labelForTags_namesFirstKnownTagElseGeneral() {
        assertEquals("企业智改链改", Verticals.labelForTags(listOf("智改链改", "示例科技")))
        assertEquals("法务审查", Verticals.labelForTags(listOf("示例科技", "法务审查", "电商文案")))
        assertEquals(Verticals.GENERAL_LABEL, Verticals.labelForTags(listOf("示例科技")))
        assertEquals(Verticals.GENERAL_LABEL, Verticals.labelForTags(emptyList()))
        assertEquals(Verticals.GENERAL_LABEL, Verticals.labelForTags(null))
    }
}
