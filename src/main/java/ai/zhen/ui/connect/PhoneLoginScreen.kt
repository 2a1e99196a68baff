/*
 * Draws the phone-code login page from the view model's state flow and sends every edit and tap
 * back to the view model, which holds all the state. The phone step shows the number field and a
 * send button. The code step adds the code field, the login button, resend, and a way back to
 * editing the number. A dialog opened from the bottom link offers the advanced server login. Both
 * login paths hand onLoggedIn to the view model.
 */
package ai.zhen.ui.connect

import ai.zhen.ui.common.InlineErrorRow
import ai.zhen.ui.common.PrimaryButton
import ai.zhen.ui.common.SecondaryButton
import ai.zhen.ui.common.ZhenTextButton
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Phone-code login (phone → code → login) with the advanced overlay (server + user + access code). */
@Composable
fun PhoneLoginScreen(viewModel: PhoneAuthViewModel, onLoggedIn: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and the latest state is picked up
    // again on return.
    val s by viewModel.state.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(48.dp))
        Text("真", color = Zhen.ink, fontSize = 40.sp, fontFamily = Zhen.hero, fontWeight = FontWeight.SemiBold)
        Text("手机号登录", color = Zhen.ink3, fontSize = 15.sp)
        // The phone field locks once the code step begins, so the number a code was sent to
        // changes only through editPhone.
        OutlinedTextField(
            value = s.phone, onValueChange = viewModel::onPhone, label = { Text("手机号") },
            singleLine = true, enabled = s.step == PhoneStep.Phone,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        if (s.step == PhoneStep.Code) {
            OutlinedTextField(
                value = s.code, onValueChange = viewModel::onCode, label = { Text("验证码") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
            // The login button is disabled only while a login runs.
            PrimaryButton(if (s.loggingIn) "登录中…" else "登录", { viewModel.login(onLoggedIn) },
                Modifier.fillMaxWidth(), enabled = !s.loggingIn)
            // The resend link gets no enabled flag here. Its label shows the seconds left, for
            // example 42 秒后可重发, and returns to 重新发送验证码 at zero.
            ZhenTextButton(if (s.countdown > 0) "${s.countdown} 秒后可重发" else "重新发送验证码", viewModel::sendCode)
            ZhenTextButton("修改手机号", viewModel::editPhone)
        } else {
            // The countdown is checked before sending, so a running countdown wins the label. The
            // button is enabled only when nothing is sending and the countdown is zero.
            PrimaryButton(
                if (s.countdown > 0) "${s.countdown} 秒后可重发" else if (s.sending) "发送中…" else "获取验证码",
                viewModel::sendCode, Modifier.fillMaxWidth(), enabled = !s.sending && s.countdown == 0,
            )
        }
        s.error?.let { InlineErrorRow(it) }
        // The weighted spacer pushes the advanced link to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        ZhenTextButton("高级连接", viewModel::openAdvanced)
    }
    // The dialog sits outside the column and is drawn over the page while advancedOpen is set.
    // Dismissing it by tapping outside or pressing back calls closeAdvanced, the same as 取消.
    if (s.advancedOpen) {
        Dialog(onDismissRequest = viewModel::closeAdvanced) {
            Column(
                Modifier.zhenGlass(Zhen.cardShape, Zhen.white).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("高级连接", color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(s.advServerUrl, viewModel::onAdvServerUrl, label = { Text("服务器地址") }, singleLine = true)
                OutlinedTextField(s.advUsername, viewModel::onAdvUsername, label = { Text("用户名") }, singleLine = true)
                OutlinedTextField(s.advAccessCode, viewModel::onAdvAccessCode, label = { Text("访问码") }, singleLine = true)
                s.advError?.let { InlineErrorRow(it) }
                // While connecting only this button is disabled; the three fields stay editable.
                PrimaryButton(if (s.advConnecting) "连接中…" else "连接", { viewModel.connectAdvanced(onLoggedIn) },
                    Modifier.fillMaxWidth(), enabled = !s.advConnecting)
                SecondaryButton("取消", viewModel::closeAdvanced, Modifier.fillMaxWidth())
            }
        }
    }
}
