package ai.zhen.ui.common

/** A file picked by the user, with its contents. */
data class PickedFile(val name: String, val mimeType: String, val bytes: ByteArray)
