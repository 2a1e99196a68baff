package ai.zhen.ui.home

import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SectionTitle(title: String, count: Int, modifier: Modifier = Modifier) {
  Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    Text(title, color = Zhen.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.width(7.dp))
    // Zero and negative counts are shown as they are.
    Text(count.toString(), color = Zhen.ink3, fontSize = 12.sp)
  }
  // The 8.dp gap sits outside the Row, so it lands in the caller's layout and only spaces the
  // title from what follows when that parent stacks children vertically.
  Spacer(Modifier.height(8.dp))
}

@Composable
private fun HonestEmpty(text: String) {
  Text(
    text = text,
    modifier = Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(16.dp),
    color = Zhen.ink3,
    fontSize = 14.sp,
  )
}
