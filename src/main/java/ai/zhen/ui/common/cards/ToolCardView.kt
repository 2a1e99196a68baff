/*
 * Routes each tool card to a composable chosen by its type, and only the generic fallback also
 * receives the raw output string.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * Renders a [ToolCard] based on its `type`. Unknown types, and report cards
 * whose data cannot be parsed, fall back to a generic tool-output card.
 */
@Composable
fun ToolCardView(
    card: ToolCard,
    output: String,
    modifier: Modifier = Modifier,
) {
    // Matching uses exact type strings, so any other spelling or casing falls to the else branch.
    when (card.type) {
        "company_key_personnel" -> PersonnelCard(card, modifier)
        "policy_match" -> PolicyMatchCard(card, modifier)
        "due_diligence" -> DueDiligenceCard(card, modifier)
        "attestation" -> AttestationCard(card, modifier)
        "company_shareholders" -> ShareholdersCard(card, modifier)
        "company_lookup" -> CompanyLookupCard(card, modifier)
        "report_card" -> {
            val context = LocalContext.current
            // A null parse result sends the card to the generic fallback below.
            val report = parseReportCard(card.data)
            if (report != null) {
                // The link handler is remembered per context, so recompositions reuse one lambda
                // until the context changes.
                ReportCard(
                    data = report,
                    onOpenUrl = remember(context) { { url: String -> openUrl(context, url) } },
                    modifier = modifier,
                )
            } else {
                GenericToolCard(card, output, modifier)
            }
        }
        "map" -> MapCard(card, modifier)
        "chart" -> ChartCard(card, modifier)
        else -> GenericToolCard(card, output, modifier)
    }
}
