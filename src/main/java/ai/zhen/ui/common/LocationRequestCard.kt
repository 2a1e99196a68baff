package ai.zhen.ui.common

import ai.zhen.data.location.LocationWorker
import ai.zhen.ui.theme.Zhen
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** 位置请求卡：申请定位权限，读取最近一次已知位置，以 "纬度,经度" 提交。 */
@Composable
fun LocationRequestCard(prompt: String, onSubmit: (String) -> Unit, modifier: Modifier = Modifier) {
    var error by remember { mutableStateOf<String?>(null) }
    val sendHere = rememberCurrentLocation(onSubmit) { error = it }
    Column(
        modifier.fillMaxWidth().clip(Zhen.cardShape).background(Zhen.grouped).border(1.dp, Zhen.line, Zhen.cardShape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("需要你的位置", color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        MarkdownText(prompt)
        error?.let { InlineErrorRow(it) }
        PrimaryButton("发送当前位置", {
            error = null
            sendHere()
        }, icon = Icons.Outlined.MyLocation)
    }
}

/**
 * The action that asks for location permission when needed, then hands the freshest last known fix
 * as "纬度,经度" to [onFix], or what went wrong to [onError].
 */
@Composable
fun rememberCurrentLocation(onFix: (String) -> Unit, onError: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    fun fix() {
        val loc = lastKnownLocation(context)
        if (loc == null) onError("暂时无法获取位置，请打开定位后重试")
        else onFix(String.format(Locale.US, "%.6f,%.6f", loc.latitude, loc.longitude))
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) fix() else onError("未获得定位权限")
    }
    return {
        if (LocationWorker.hasLocationPermission(context)) fix()
        else permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}

/** The freshest last known fix over every enabled provider. */
@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Location? {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
}
