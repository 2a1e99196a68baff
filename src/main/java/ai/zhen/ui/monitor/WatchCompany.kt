package ai.zhen.ui.monitor

import ai.zhen.data.MonitorGateway

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

/** Compose 入口：按 repo 与 scope 记住一个控制器。 */
@Composable
fun rememberWatchCompanyController(repo: MonitorGateway, scope: CoroutineScope): WatchCompanyController =
    remember(repo, scope) { WatchCompanyController(repo, scope) }
