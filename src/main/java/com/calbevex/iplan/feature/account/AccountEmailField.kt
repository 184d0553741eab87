/*
 * Email text field that suggests common mail domains in a dropdown while the text holds exactly
 * one '@'. The suggestion list is recomputed on each recomposition from the text, focus, the
 * enabled flag and a local dismissed flag. The dropdown takes its width from the measured width of
 * the wrapping Box. Picking a domain sends a new value back through onValueChange, so the caller
 * owns the text and must feed it back in.
 */
package com.calbevex.iplan.feature.account

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.calbevex.iplan.ui.components.IPlanDimensions
import com.calbevex.iplan.ui.theme.IPlanColors

/**
 * Suggestions appear in this list's order, since the filter keeps order.
 */
private val EmailDomains = listOf("qq.com", "163.com", "126.com", "gmail.com", "icloud.com", "foxmail.com")
private val DomainMenuMaxHeight = 240.dp

/** 邮箱输入框：输入 @ 后列出常见域名补全。enabled 为 false 时不弹补全。 */
@Composable
fun AccountEmailField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean,
) {
    // Tracks focus anywhere inside the text field, updated by onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    // Keyed on text, focus and enabled, so any change to these creates a fresh false flag and a
    // dismissal lasts only until the next edit.
    var dismissed by remember(value.text, focused, enabled) { mutableStateOf(false) }
    // Stays 0 until the first measurement, and the menu stays closed until then.
    var anchorWidth by remember { mutableIntStateOf(0) }
    val atIndex = value.text.indexOf('@')
    val suggestions: List<String> =
        if (enabled && focused && !dismissed && atIndex >= 0 && atIndex == value.text.lastIndexOf('@')) {
            val domain = value.text.substring(atIndex + 1)
            // 输入域名与某个候选完全相同时不再补全.
            if (EmailDomains.any { it.equals(domain, ignoreCase = true) }) emptyList()
            else EmailDomains.filter { it.startsWith(domain, ignoreCase = true) }
        } else {
            emptyList()
        }
    // onSizeChanged reports pixels, which the menu converts to dp through LocalDensity.
    Box(Modifier.fillMaxWidth().onSizeChanged { anchorWidth = it.width }) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.hasFocus },
            label = { Text("邮箱") },
            singleLine = true,
            enabled = enabled,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            shape = RoundedCornerShape(IPlanDimensions.cardRadius),
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedContainerColor = IPlanColors.card,
                focusedContainerColor = IPlanColors.card,
                unfocusedBorderColor = IPlanColors.border,
            ),
        )
        // 菜单不获取焦点, 输入框保持焦点.
        DropdownMenu(
            expanded = suggestions.isNotEmpty() && anchorWidth > 0,
            onDismissRequest = { dismissed = true },
            properties = PopupProperties(focusable = false),
            modifier = Modifier.width(with(LocalDensity.current) { anchorWidth.toDp() }).heightIn(max = DomainMenuMaxHeight),
            shape = RoundedCornerShape(IPlanDimensions.cardRadius),
            containerColor = Color.White,
            tonalElevation = 0.dp,
        ) {
            suggestions.forEach { domain ->
                DropdownMenuItem(
                    text = { Text(domain, color = IPlanColors.ink) },
                    onClick = {
                        val newText = value.text.substring(0, atIndex + 1) + domain
                        dismissed = true
                        onValueChange(TextFieldValue(newText, TextRange(newText.length)))
                    },
                )
            }
        }
    }
}
