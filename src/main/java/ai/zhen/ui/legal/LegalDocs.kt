package ai.zhen.ui.legal

/** One built-in legal document: [body] is markdown. */
data class LegalDoc(val id: String, val title: String, val body: String)

/** The built-in sample agreements and notices, in the order the legal index lists them. */
object LegalDocs {
    val all = listOf(
        LegalDoc(
            "terms", "用户服务协议",
            """
            ## 一、协议范围
            本协议是你与本应用运营方之间就使用本应用服务所订立的协议。注册、登录或使用即表示你已阅读并同意本协议。

            ## 二、账号
            - 你应使用本人手机号注册，并妥善保管验证码与访问码。
            - 账号仅限本人使用，不得转让或出借。

            ## 三、服务内容
            本应用提供智能对话、企业经营辅助、文件生成等服务。智能体生成的内容仅供参考，不构成法律、财务或投资建议。

            ## 四、用户行为
            你不得利用本服务发布违法信息、侵犯他人权益或干扰服务正常运行。

            ## 五、额度与付费
            部分功能按智点计费，额度与重置周期以账户页显示为准。

            ## 六、协议变更
            运营方可依法修改本协议，修改后将在应用内公示。
            """.trimIndent(),
        ),
        LegalDoc(
            "privacy", "隐私政策",
            """
            ## 一、我们收集的信息
            - 账号信息：手机号、用户名。
            - 使用信息：对话内容、上传的文件、生成的交付物。
            - 你主动开启的提醒来源：通知、短信、未接来电、位置。未开启时不会收集。

            ## 二、信息的使用
            收集的信息仅用于提供对话、主动提醒与企业经营辅助服务，不会用于与服务无关的目的。

            ## 三、信息的存储与保护
            信息存储于你所连接的服务器，传输过程加密，访问受权限控制。

            ## 四、你的权利
            你可以在设置中随时关闭各项提醒来源、撤回系统授权，或退出登录。

            ## 五、联系我们
            对本政策有疑问，可通过应用内反馈与运营方联系。
            """.trimIndent(),
        ),
        LegalDoc(
            "ai", "人工智能生成内容声明",
            """
            ## 生成内容的性质
            本应用的回复、报告与卡片由人工智能模型生成，可能存在错误或遗漏。

            ## 待核实标记
            未能与来源核对的内容会标注为「待核实」，请在使用前自行核实。

            ## 责任
            你应独立判断生成内容并对据此作出的决定负责。涉及法律、财务、医疗等专业事项时，请咨询专业人士。
            """.trimIndent(),
        ),
    )

    private fun find(id: String) = all.firstOrNull { it.id == id }

    /** The document's title, or a generic one for an unknown [id]. */
    fun title(id: String): String = find(id)?.title ?: "服务协议与合规"

    /** The document's markdown body, or a short notice for an unknown [id]. */
    fun content(id: String): String = find(id)?.body ?: "未找到该文档。"
}
