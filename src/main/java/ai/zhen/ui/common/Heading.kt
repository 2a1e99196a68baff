package ai.zhen.ui.common

/** A markdown heading block with its [level] and [text]. */
internal data class Heading(val level: Int, val text: String) : MdBlock
