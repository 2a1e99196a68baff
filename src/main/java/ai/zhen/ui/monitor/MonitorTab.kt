package ai.zhen.ui.monitor

/** 监控页的两个子视图。 */
enum class MonitorTab { WATCHLIST, INBOX }
