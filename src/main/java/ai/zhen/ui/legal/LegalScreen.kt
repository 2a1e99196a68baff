/*
 * Shows one legal document, chosen by docId, as a full-screen reader. A top bar holds a back
 * button and the document title, and a scrollable body below it shows the document's markdown
 * content followed by a fixed small notice. The title and the content are both looked up in
 * LegalDocs with the same docId.
 */
package ai.zhen.ui.legal

import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.MarkdownText
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 协议 / 声明 全文阅读页。
 *
 * - 协议内容取自内置的 [LegalDocs]
 * - GlassTopBar + 滚动主体
 * - 文末追加示范文本提示
 */
@Composable
fun LegalScreen(docId: String, onBack: () -> Unit) {
    // The outer column fills the screen so the top bar stays fixed while only the inner column
    // scrolls.
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            // The weight(1f) modifier gives the title the width left beside the back button.
            Text(
                LegalDocs.title(docId),
                modifier = Modifier.weight(1f),
                color = Zhen.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Scroll comes before padding in the chain, so the padding is part of the scrolled content
        // and moves with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            MarkdownText(text = LegalDocs.content(docId))
            Spacer(Modifier.height(20.dp))
            // ★ 示范文本提示
            Text(
                "本文为示范文本，具体以运营方最终发布版本为准。",
                color = Zhen.ink3,
                fontSize = 12.sp,
            )
            // This last spacer adds room after the notice, with navigation bar padding applied, so
            // the end of the text can scroll clear of the bottom edge.
            Spacer(Modifier.height(28.dp).navigationBarsPadding())
        }
    }
}
