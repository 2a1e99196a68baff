/*
 * Lets the user set home and company to the device's current location and shows each saved value.
 * Local state mirrors the two IntentPrefs fields so the rows update at once. pick records which
 * place is being set and then starts the location request. On success its callback writes that
 * place to both the prefs and the state; on failure it shows the error below the card.
 */
package ai.zhen.ui.places

import ai.zhen.data.IntentPrefs
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.GroupCard
import ai.zhen.ui.common.GroupLabel
import ai.zhen.ui.common.HairlineDivider
import ai.zhen.ui.common.InlineErrorRow
import ai.zhen.ui.common.SettingRow
import ai.zhen.ui.common.rememberCurrentLocation
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 我的地点：把家 / 公司定为当前位置，存入 [IntentPrefs]；位置提醒开启时到达即提醒。 */
@Composable
fun PlacesScreen(prefs: IntentPrefs, onBack: () -> Unit) {
    var home by remember { mutableStateOf(prefs.homePlace) }
    var company by remember { mutableStateOf(prefs.companyPlace) }
    var error by remember { mutableStateOf<String?>(null) }
    // The place the next location result belongs to: "家" selects home, and any other value selects
    // company.
    var asking by remember { mutableStateOf("") }
    val setHere = rememberCurrentLocation({ at ->
        error = null
        if (asking == "家") { prefs.homePlace = at; home = at } else { prefs.companyPlace = at; company = at }
    }) { error = it }
    // asking must be set before setHere, because the result callback reads it to choose which
    // field to write.
    fun pick(place: String) {
        asking = place
        setHere()
    }

    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Text("我的地点", modifier = Modifier.weight(1f), color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        GroupLabel("开启「位置提醒」后，到达这些地点时主动提醒")
        GroupCard(Modifier.padding(horizontal = 14.dp)) {
            SettingRow(Icons.Outlined.Home, "家", hint = placeHint(home), showChevron = false) { pick("家") }
            HairlineDivider(52)
            SettingRow(Icons.Outlined.Business, "公司", hint = placeHint(company), showChevron = false) { pick("公司") }
        }
        error?.let { InlineErrorRow(it, Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) }
    }
}

/**
 * A null place shows the unset hint; otherwise the saved value is shown, followed by a prompt to
 * update it.
 */
private fun placeHint(at: String?): String = if (at == null) "未设置 · 点击设为当前位置" else "$at · 点击更新为当前位置"
