/*
 * Lets a message composer pick, read and preview attachments. rememberComposerAttach shows a
 * bottom sheet and returns the lambda that opens it. Choosing the file row there opens the system
 * content picker. Each chosen URI is read on the IO dispatcher through readPickedFile, and the
 * result goes to the onFile callback. AttachmentStrip and AttachmentThumb render a
 * PendingAttachment list as a horizontal row, with image thumbnails or name cards, upload and
 * failure overlays, and an optional remove button.
 */
package ai.zhen.ui.common

import ai.zhen.ui.theme.Zhen
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 读取系统选中的文件 URI 为 [PickedFile]（IO 线程调用）。 */
fun readPickedFile(context: Context, uri: Uri): PickedFile? {
    val resolver = context.contentResolver
    // When the resolver reports no type, the file gets a generic binary MIME type, so the result
    // never has a null mimeType.
    val mime = resolver.getType(uri) ?: "application/octet-stream"
    var name = "文件"
    // A failure or missing column while looking up the display name is swallowed. The fixed
    // default name stays, so a name error never stops the file from being read.
    runCatching {
        resolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column. Only the
            // first row is read, and a null value keeps the current name.
            if (idx >= 0 && c.moveToFirst()) name = c.getString(idx) ?: name
        }
    }
    // The whole stream is read into memory. If openInputStream throws or returns null, the
    // function returns null and the caller gets no file at all.
    val bytes = runCatching {
        resolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull() ?: return null
    return PickedFile(name, mime, bytes)
}

/**
 * 附件缩略图条：图片显示缩略图，文件显示卡片；
 * 上传中显示进度；[onRemove] 非空时右上角带删除。
 */
@Composable
fun AttachmentStrip(
    attachments: List<PendingAttachment>,
    modifier: Modifier = Modifier,
    onRemove: ((String) -> Unit)? = null,
) {
    // An empty list emits nothing, so no padding or empty row takes up space.
    if (attachments.isEmpty()) return
    LazyRow(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by id keeps each thumbnail's composition tied to its attachment when items are
        // removed. Lazy lists reject duplicate keys, so ids must be unique within the list.
        items(attachments, key = { it.id }) { att ->
            AttachmentThumb(att, onRemove)
        }
    }
}

/**
 * Layers are drawn in one Box aligned to the top-end corner: the content first, then the status
 * overlay, then the remove button. Each later layer sits on top of the earlier ones.
 */
@Composable
private fun AttachmentThumb(att: PendingAttachment, onRemove: ((String) -> Unit)?) {
    val shape = RoundedCornerShape(12.dp)
    Box(contentAlignment = Alignment.TopEnd) {
        // A thumbnail needs both an image type and a local URI. An image without localUri falls
        // back to the file card with its name.
        if (att.isImage() && att.localUri != null) {
            AsyncImage(
                model = att.localUri,
                contentDescription = att.name,
                modifier = Modifier
                    .size(56.dp)
                    .clip(shape)
                    .background(Zhen.pill),
                contentScale = ContentScale.Crop,
            )
        } else {
            Row(
                modifier = Modifier
                    .width(150.dp)
                    .clip(shape)
                    .background(Zhen.pill)
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Icon(Icons.Filled.Description, null, Modifier.size(18.dp), tint = Zhen.ink2)
                Text(
                    att.name,
                    color = Zhen.ink,
                    fontSize = 12.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // 上传中遮罩 / 失败提示。
        if (att.uploading || att.failed) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(shape)
                    .background(Zhen.glassStrong),
                contentAlignment = Alignment.Center,
            ) {
                // When failed and uploading are both set, the failure text wins and no spinner is
                // shown.
                if (att.failed) Text("失败", color = Zhen.danger, fontSize = 11.sp)
                else CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Zhen.ink,
                    strokeWidth = 2.dp,
                )
            }
        }
        // When onRemove is null the thumbnail is read-only. When it is set, tapping the circle
        // passes only the attachment id back.
        if (onRemove != null) {
            Box(
                modifier = Modifier
                    .padding(2.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(Zhen.black)
                    .clickable { onRemove(att.id) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, "移除", Modifier.size(12.dp), tint = Zhen.white)
            }
        }
    }
}

/**
 * 附加文件 action sheet 的触发动作。返回一个打开该 sheet 的 onClick。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberComposerAttach(
    onFile: (name: String, mime: String, uri: Uri, bytes: ByteArray) -> Unit,
): () -> Unit {
    // The context is captured here because handle runs outside composition and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A null URI means the picker was cancelled and nothing happens. Reading runs on
    // Dispatchers.IO, so onFile is called on that IO thread, not on the main thread.
    fun handle(uri: Uri?) {
        if (uri == null) return
        scope.launch(Dispatchers.IO) {
            // When the file cannot be read, the pick is dropped without calling onFile.
            val picked = readPickedFile(context, uri) ?: return@launch
            onFile(picked.name, picked.mimeType, uri, picked.bytes)
        }
    }

    rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { handle(it) }
    // GetContent 走 ACTION_GET_CONTENT，可读取 content://downloads、FileProvider 等通用 URI。
    val files = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { handle(it) }

    // This flag is the sheet's only visibility state. Dismissing the sheet or picking a source
    // clears it.
    var show by remember { mutableStateOf(false) }
    if (show) {
        ModalBottomSheet(onDismissRequest = { show = false }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
                    .navigationBarsPadding(),
            ) {
                AttachSourceRow(
                    Icons.Outlined.InsertDriveFile,
                    "文件",
                    "上传文档做分析 / 总结（PDF/Word/Excel/文本，含微信保存的文件）",
                ) { show = false; files.launch("*/*") }
            }
        }
    }
    // The returned lambda only sets the flag. The sheet appears on the next recomposition of this
    // composable.
    return { show = true }
}

/**
 * The whole row is the tap target, including its padding. The subtitle uses the ink color at half
 * alpha to set it apart from the title.
 */
@Composable
private fun AttachSourceRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = Zhen.ink)
        Column(Modifier.padding(start = 16.dp)) {
            Text(title, color = Zhen.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Zhen.ink.copy(alpha = 0.5f), fontSize = 12.sp)
        }
    }
}
