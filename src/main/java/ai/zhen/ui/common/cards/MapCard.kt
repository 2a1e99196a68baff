/*
 * Parses the card data into a map result and falls back to the generic card when parsing fails.
 * Otherwise it draws a header, an optional image and one row per place, each row pairing a
 * numbered pill with the name, the address and a dot-joined detail line.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** 地图卡：无地图 SDK，显示静态图（若有）、中心坐标与 POI 文本行。 */
@Composable
fun MapCard(card: ToolCard, modifier: Modifier = Modifier) {
    val d = parseMapCard(card.data) ?: return GenericToolCard(card, "", modifier)
    CardFrame(modifier) {
        // The title tries the card title, then the query, then a fixed label. The centre is
        // printed to five decimals, so 31.2304, 121.4737 becomes 中心 31.23040, 121.47370; with no
        // centre the subtitle is null.
        CardHeader(
            Icons.Filled.Place,
            card.title.orEmpty().ifBlank { d.query.orEmpty().ifBlank { "地图" } },
            d.center?.let { "中心 %.5f, %.5f".format(it.lat, it.lng) },
        )
        d.mapImage?.takeIf { it.isNotBlank() }?.let {
            AsyncImage(it, "地图", Modifier.fillMaxWidth().clip(Zhen.cardShape), contentScale = ContentScale.FillWidth)
        }
        if (d.pois.isEmpty()) CardNote("没有找到地点")
        d.pois.forEachIndexed { i, p ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A blank label is replaced by the 1-based position, so the third place without a
                // label shows 3.
                CardPill(p.label.ifBlank { "${i + 1}" }, Zhen.seal)
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = Zhen.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                    if (p.address.isNotBlank()) Text(p.address, color = Zhen.ink2, fontSize = 12.sp, lineHeight = 16.sp)
                    // Null details are dropped and blank ones filtered out, so a place with only a
                    // rating of 4.5 shows just 评分 4.5, with no stray separators.
                    CardNote(
                        listOfNotNull(
                            p.type, p.tel?.let { "电话 $it" }, p.rating?.let { "评分 $it" }, p.cost?.let { "人均 $it" },
                        ).filter { it.isNotBlank() }.joinToString(" · "),
                    )
                }
            }
        }
    }
}
