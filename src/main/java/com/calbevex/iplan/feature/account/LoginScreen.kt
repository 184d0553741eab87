/*
 * Runs email-code sign-in. LoginScreen puts EmailCodeForm in a page scaffold, opens the
 * verification page once a code is sent, and opens the account page after login. EmailCodeForm
 * works as a separate email page, as a separate code page (verification true), or inline with both
 * steps on one surface. It remembers which email and challenge a code was sent for and counts down
 * the resend cooldown from the challenge's resendAfter. It sends each request through
 * store.accountAction, and the store's accountBusy flag disables the inputs.
 */
package com.calbevex.iplan.feature.account

import android.os.SystemClock
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.LocalDataStoreOwner
import com.calbevex.iplan.feature.PageScaffold
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.IPlanTextField
import kotlinx.coroutines.delay

internal val LoginRequestCodeLabel: @Composable RowScope.() -> Unit = { Text("重新发送验证码") }

internal val LoginActionLabel: @Composable RowScope.() -> Unit = { Text("登录") }

@Composable
fun LoginScreen(
    verification: Boolean,
    actions: ScreenActions,
) {
    PageScaffold(if (verification) "输入验证码" else "登录", actions.back) {
        EmailCodeForm(
            verification = verification,
            onCodeSent = { actions.openPage(PageId.Verification) },
            onLoggedIn = { actions.openPage(PageId.Account) },
        )
    }
}

@Composable
fun EmailCodeForm(
    verification: Boolean = false,
    inline: Boolean = false,
    onCodeSent: () -> Unit = {},
    onLoggedIn: () -> Unit = {},
) {
    val store = LocalDataStoreOwner.current
    // The plain string backs the separate page. Inline mode uses the TextFieldValue below, so its
    // cursor and selection also survive recreation.
    val emailState = rememberSaveable { mutableStateOf("") }
    // These two values are set only after a send succeeds, and together they tie the inline code
    // form to the exact email that the code was sent to.
    val submittedEmailState = rememberSaveable { mutableStateOf<String?>(null) }
    val submittedChallengeState = rememberSaveable { mutableStateOf<String?>(null) }
    val inlineEmailState = rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue())
    }
    val inlineEmail = if (inline) inlineEmailState.value.text else emailState.value
    // The email is trimmed, so surrounding spaces neither enable sending on their own nor break
    // the match with the submitted email.
    val email = inlineEmail.trim()
    val challenge = store.cloudState.challenge
    val challengeId = challenge?.challengeId
    // In inline mode the code form appears once a code was sent for the current email and challenge.
    val showCodeForm = inline &&
        challenge != null &&
        challenge.challengeId == submittedChallengeState.value &&
        submittedEmailState.value == email
    // The keys reset the code to empty on a new challenge, and in inline mode also when the email
    // changes. On separate pages the second key is null.
    val codeState = rememberSaveable(challengeId, email.takeIf { inline }) { mutableStateOf("") }
    // The deadline uses the elapsedRealtime clock: resendAfter 60 at 100000 ms gives 160000. With
    // no challenge the value is 0, which means no cooldown. The value is keyed by challenge, so a
    // new code restarts the countdown.
    val resendAtMs = rememberSaveable(challengeId) {
        mutableLongStateOf(
            challenge?.let {
                SystemClock.elapsedRealtime() + it.resendAfter.toLong() * 1_000L
            } ?: 0L,
        )
    }
    // The count is recomputed as soon as the deadline changes, so the first frame already shows
    // the right number.
    val cooldownRemainingState = remember(resendAtMs.value) {
        mutableLongStateOf(remainingSeconds(resendAtMs.value))
    }
    val cooldownRemaining = cooldownRemainingState.value
    // The loop ticks once a second until it reaches zero. A new deadline cancels the loop and
    // starts it again.
    LaunchedEffect(resendAtMs.value) {
        while (cooldownRemainingState.value > 0L) {
            delay(1_000L)
            cooldownRemainingState.value = remainingSeconds(resendAtMs.value)
        }
    }
    val codeFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val enabled = !store.accountBusy
    // The effect also re-runs when busy clears, so focus lands once the field is enabled again.
    LaunchedEffect(showCodeForm, enabled) {
        if (showCodeForm && enabled) {
            codeFocus.requestFocus()
        }
    }
    val sendEnabled = !store.accountBusy && email.isNotEmpty() && cooldownRemaining == 0L
    // On success it records the email captured at call time and the challenge now in cloud state,
    // which makes showCodeForm true in inline mode.
    fun sendCode() {
        store.accountAction(
            onSuccess = {
                submittedEmailState.value = email
                submittedChallengeState.value = store.cloudState.challenge?.challengeId
                onCodeSent()
            },
        ) {
            it.sendCode(email)
        }
    }
    // On the code page the email field and the send button are hidden.
    if (!verification) {
        if (inline) {
            AccountEmailField(
                value = inlineEmailState.value,
                onValueChange = { inlineEmailState.value = it },
                enabled = !store.accountBusy,
            )
        } else {
            IPlanTextField(
                value = emailState.value,
                onValueChange = { emailState.value = it },
                placeholder = "邮箱账号",
                enabled = !store.accountBusy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
        }
        // Once the inline code form shows, resending moves to the text button below.
        if (!showCodeForm) {
            Button(
                onClick = ::sendCode,
                modifier = Modifier.fillMaxWidth(),
                enabled = sendEnabled,
            ) {
                Text(if (cooldownRemaining > 0L) "${cooldownRemaining} 秒后可重新发送" else "发送验证码")
            }
        }
    }
    if (verification || showCodeForm) {
        if (showCodeForm) {
            TextButton(onClick = ::sendCode, enabled = sendEnabled) {
                Text("重新发送验证码")
            }
            Text(
                if (cooldownRemaining > 0L) {
                    "验证码已发送，${cooldownRemaining} 秒后可重新发送。"
                } else {
                    "验证码已发送，现在可以重新发送。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IPlanTextField(
            value = codeState.value,
            onValueChange = { codeState.value = it },
            placeholder = "输入验证码",
            modifier = Modifier.focusRequester(codeFocus),
            enabled = !store.accountBusy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // Focus is cleared before the login request. The trailing Unit gives the lambda the () ->
        // Unit type that onClick needs.
        val login = {
            focusManager.clearFocus()
            val code = codeState.value.trim()
            store.accountAction(true, onLoggedIn) {
                it.login(code)
            }
            Unit
        }
        Button(
            onClick = login,
            modifier = Modifier.fillMaxWidth(),
            enabled = !store.accountBusy && codeState.value.isNotBlank(),
        ) { Text("登录") }
    }
    if (inline) {
        Text(
            "首次登录自动注册账号。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Whole seconds left until resendAtMs, rounded up and never negative.
private fun remainingSeconds(resendAtMs: Long): Long =
    ((resendAtMs - SystemClock.elapsedRealtime() + 999L) / 1_000L).coerceAtLeast(0L)
