/*
 * Maps a file extension to a labelled display category; ALL is only a filter choice and is never
 * returned by of.
 */
package ai.zhen.ui.library

/**
 * 交付物分类（按扩展名，扩展名无点，大小写不敏感）。
 */
enum class DeliverableCategory(val label: String) {
    ALL("全部"),
    PDF("PDF"),
    WORD("Word"),
    PPT("PPT"),
    EXCEL("Excel"),
    IMAGE("图片"),
    WEB("网页"),
    CODE("代码");

    companion object {
        /**
         * Lowercases first, so "JPEG" gives IMAGE; any unlisted or empty extension falls to CODE.
         */
        fun of(ext: String): DeliverableCategory = when (ext.lowercase()) {
            "pdf" -> PDF
            "doc", "docx" -> WORD
            "ppt", "pptx" -> PPT
            "xls", "xlsx" -> EXCEL
            "png", "jpg", "jpeg", "gif", "webp" -> IMAGE
            "html", "htm" -> WEB
            else -> CODE
        }
    }
}
