package ai.zhen.ui.common

/** One block of parsed markdown. */
internal sealed interface MdBlock
