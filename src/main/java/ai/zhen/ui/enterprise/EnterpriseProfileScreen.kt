/*
 * Renders an editable enterprise profile form whose values all live in
 * EnterpriseProfileViewModel's state. While the state says it is loading, only a centered spinner
 * is shown; otherwise a scrolling form appears. Each field reads its text from state and sends
 * every edit back through viewModel.update as a copy of the state with one property changed.
 * Saving is handed to viewModel.save, and the saving, saved and error flags in state drive the
 * button's spinner and the status lines under the fields.
 */
package ai.zhen.ui.enterprise

import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun EnterpriseProfileScreen(viewModel: EnterpriseProfileViewModel, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack, size = 40)
            Text(
                "企业档案",
                color = Zhen.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Fills the space left in the bar after the back button and the title.
            Spacer(Modifier.weight(1f))
        }
        // While loading, the form is not composed at all, so no field can show or edit values
        // before they arrive.
        if (state.loading) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = Zhen.ink)
            }
        } else {
            // The scroll state is remembered across recompositions, so each keystroke keeps the
            // scroll position; the 12dp gaps also separate the error text, the saved notice and
            // the button.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .zhenGlass(Zhen.cardShape, color = Zhen.glassStrong)
                        .padding(16.dp)
                ) {
                    Text(
                        "只填系统真正知道的内容",
                        color = Zhen.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "不知道的可以留空。首页不会用估算数字填满大屏。",
                        color = Zhen.ink3,
                        fontSize = 13.sp
                    )
                }
                // In each lambda, it is the new text and s is the current state. For example,
                // typing into the 企业全称 field calls update with s.copy(legalName = newText), and
                // every other property stays as it was.
                ProfileField("企业全称", state.legalName) { viewModel.update { s -> s.copy(legalName = it) } }
                ProfileField("统一社会信用代码", state.creditCode) { viewModel.update { s -> s.copy(creditCode = it) } }
                ProfileField("所属行业", state.industry) { viewModel.update { s -> s.copy(industry = it) } }
                ProfileField("主营业务", state.mainBusiness, minLines = 2) { viewModel.update { s -> s.copy(mainBusiness = it) } }
                ProfileField("企业规模", state.size) { viewModel.update { s -> s.copy(size = it) } }
                // The separator rule appears only in the label. The field stores whatever raw
                // string is typed and does no splitting or checking here.
                ProfileField("经营区域（顿号或逗号分隔）", state.regions) { viewModel.update { s -> s.copy(regions = it) } }
                ProfileField("当前经营目标（每行一项）", state.goals, minLines = 3) { viewModel.update { s -> s.copy(goals = it) } }
                ProfileField("核心痛点（每行一项）", state.painPoints, minLines = 3) { viewModel.update { s -> s.copy(painPoints = it) } }
                ProfileField("现有系统（顿号或逗号分隔）", state.systems) { viewModel.update { s -> s.copy(systems = it) } }
                ProfileField("数据准备度", state.dataReadiness) { viewModel.update { s -> s.copy(dataReadiness = it) } }
                ProfileField("预算边界", state.budget) { viewModel.update { s -> s.copy(budget = it) } }
                ProfileField("期望周期", state.expectedTimeline) { viewModel.update { s -> s.copy(expectedTimeline = it) } }
                ProfileField("项目负责人", state.projectLead) { viewModel.update { s -> s.copy(projectLead = it) } }
                // The error line shows only when error is non-null and the saved line only when
                // saved is true, so both can show at once if the state sets both.
                state.error?.let { Text(it, color = Zhen.danger, fontSize = 13.sp) }
                if (state.saved) Text("企业档案已保存", color = Zhen.success, fontSize = 13.sp)
                // The button is disabled while saving, so repeated taps cannot call save again
                // until saving is false.
                Button(
                    onClick = viewModel::save,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !state.saving,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Zhen.ink,
                        contentColor = Color.White
                    )
                ) {
                    if (state.saving) {
                        // The 20dp height keeps the spinner small inside the 50dp button.
                        CircularProgressIndicator(
                            modifier = Modifier.height(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("保存企业档案")
                    }
                }
                // Leaves room below the button at the end of the scroll.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Wraps a full-width OutlinedTextField as a controlled field. It always shows value exactly as
 * passed and reports each edit through onChange, so the text only changes once the caller feeds
 * the new value back. minLines defaults to 1.
 */
@Composable
private fun ProfileField(
    label: String,
    value: String,
    minLines: Int = 1,
    onChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        minLines = minLines,
        shape = Zhen.cardShape
    )
}
