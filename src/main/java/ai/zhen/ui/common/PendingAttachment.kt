package ai.zhen.ui.common

import ai.zhen.domain.model.Attachment
import android.net.Uri

/**
 * An attachment the user picked, together with the state of its upload.
 *
 * @param id client-side id of the attachment
 * @param name original file name
 * @param mimeType MIME type of the picked file
 * @param localUri the on-device content URI, if any
 * @param remote the uploaded [Attachment]; null until the upload is done
 * @param uploading true while the upload is in flight
 * @param failed true if the upload failed
 */
data class PendingAttachment(
    val id: String,
    val name: String,
    val mimeType: String,
    val localUri: Uri?,
    val remote: Attachment? = null,
    val uploading: Boolean = true,
    val failed: Boolean = false,
) {
    /** Whether the MIME type is an image type. */
    fun isImage(): Boolean = mimeType.startsWith("image/")

    /** Ready to send once we have a remote attachment. */
    fun isReady(): Boolean = remote != null
}
