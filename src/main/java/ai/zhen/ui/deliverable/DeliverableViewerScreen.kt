/*
 * Shows a flat library of deliverable files. The screen reads the view model's state and picks one
 * of four views: a spinner, an error, an empty hint or the file list. Tapping a file hands its
 * relative path to a file-actions helper, whose download step calls the view model's downloadFile.
 * humanSize and fileTime are formatting helpers for byte counts and ISO timestamps.
 */
package ai.zhen.ui.deliverable

import ai.zhen.domain.model.FileInfo
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.FileActionsHost
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.rememberFileActions
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 交付物库：扁平文件列表，点击某文件后交由文件操作处理。
 */
@Composable
fun DeliverableViewerScreen(
    viewModel: DeliverableViewModel,
    onBack: () -> Unit,
    /** 页面标题：默认"交付物 · 库"。 */
    title: String = "交付物 · 库",
) {
    // Collection runs only while the lifecycle is at least STARTED, so updates pause while the
    // screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // This scope is cancelled when the screen leaves composition, so file actions started from it
    // stop then. The download lambda below is remembered with viewModel as its key, so the same
    // function instance is reused until the view model changes.
    val scope = rememberCoroutineScope()
    // 点某文件后交由 fileActions 处理；下载逻辑由 ViewModel 提供
    val fileActions = rememberFileActions(
        scope,
        remember<suspend (String, File) -> Unit>(viewModel) {
            { path, dest -> viewModel.downloadFile(path, dest) }
        },
    )

    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            // weight(1f) gives the single-line title all the width left between the back and
            // refresh buttons.
            Text(
                title,
                color = Zhen.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            CircleIconButton(Icons.Filled.Refresh, "刷新", viewModel::refresh, size = 36)
        }

        Box(Modifier.fillMaxSize()) {
            // Branch order sets priority: loading hides any error, and an error hides both the
            // empty hint and the list.
            when {
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Zhen.black)
                }
                state.error != null -> Text(
                    state.error!!,
                    modifier = Modifier.padding(24.dp),
                    color = Zhen.danger,
                )
                state.files.isEmpty() -> Text(
                    "还没有交付物。完成任务或「合规出件」后，Word/PPT/PDF/HTML 会出现在这里。",
                    modifier = Modifier.padding(24.dp),
                    color = Zhen.ink3,
                )
                else -> FileList(state.files) { fileActions.request(it.relativePath) }
            }
        }
    }

    // The host is composed after the column and outside it, so any file-action UI is laid out
    // apart from the page content.
    FileActionsHost(fileActions)
}

/** 1234567 -> "1.2 MB" */
internal fun humanSize(bytes: Long): String {
    // Values under 1024 keep whole bytes, for example 512 gives "512 B".
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    // The unit index is floor(log base 1024 of bytes), clamped to 1..4; 1234567 gives about 2.03,
    // so 2 (MB). Anything of 1024^5 or more stays in TB.
    val exp = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt().coerceIn(1, units.size)
    val value = bytes / Math.pow(1024.0, exp.toDouble())
    // 1234567 / 1048576 ≈ 1.18 prints as "1.2 MB", while 52428800 gives 50.0 and prints "50 MB".
    // Locale.US keeps the decimal point a dot.
    return String.format(Locale.US, if (value >= 10.0) "%.0f %s" else "%.1f %s", value, units[exp - 1])
}

/**
 * 把 ISO datetime 排成"今天 HH:mm / 昨天 HH:mm / 今年内 MM-dd HH:mm"。
 * 跨年时改成 yyyy-MM-dd。解析失败回退前 16 位。
 */
internal fun fileTime(iso: String): String {
    if (iso.isBlank()) return ""
    return runCatching {
        // Instant.parse needs an offset or Z, so a string without one throws and takes the
        // fallback below.
        val instant = Instant.parse(iso)
        val ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
        // Today comes from the same system zone as ldt, so the day comparisons match the user's
        // local calendar.
        val today = LocalDate.now()
        val d = ldt.toLocalDate()
        val hhmm = ldt.format(DateTimeFormatter.ofPattern("HH:mm"))
        when {
            d == today -> "今天 $hhmm"
            d == today.minusDays(1) -> "昨天 $hhmm"
            // Dates from the current year, other than today and yesterday, keep the time. Older
            // years show only the date.
            d.year == today.year -> ldt.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            else -> ldt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        }
    }.getOrElse {
        // 解析失败兜底：取前 16 位 YYYY-MM-DDTHH:mm
        if (iso.length >= 16) iso.substring(0, 16).replace('T', ' ') else ""
    }
}

/**
 * Tapping a row passes the whole FileInfo back, but the screen uses only its relativePath.
 */
@Composable
private fun FileList(
    files: List<FileInfo>,
    onOpen: (FileInfo) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // relativePath is the item key, so duplicate paths in files would make the LazyColumn
        // throw.
        items(files, key = { it.relativePath }) { info ->
            FileListItem(
                info = info,
                onOpen = { onOpen(info) },
            )
        }
    }
}
