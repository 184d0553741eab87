/*
 * Demonstrates the bottom sheet container as a stack of pages. A button opens a root page that
 * sizes to its content and holds a text field. From it, a fixed-height scrolling list is pushed on
 * top. Tapping a row replaces that list with a detail page whose button pops the stack. All steps
 * go through one state object that BottomSheetContainerView renders.
 */
package com.calbevex.iplan.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.app.LocalAppPreferences

/**
 * Fixed height of the pushed list page; its 40 rows are meant to overflow it so the list scrolls.
 */
private val SampleListHeight = 300.dp
private val SampleInset = 20.dp

@Composable
fun BottomSheetContainerSample() {
    val bottomSheet = rememberBottomSheetContainerState()
    // Keying remember on the state keeps one click lambda across recompositions and rebuilds it
    // only if a new state object is returned.
    val showRoot = remember(bottomSheet) {
        {
            // Each page builder receives an enabled flag and passes it to every control on that
            // page.
            bottomSheet.show(title = "随内容测量") { enabled ->
                var text by rememberSaveable { mutableStateOf("") }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(SampleInset),
                ) {
                    IPlanTextField(
                        value = text,
                        onValueChange = { text = it },
                        placeholder = "返回后保留输入",
                        enabled = enabled,
                    )
                    // Pushes the list on top of the root page, giving it BottomSheetHeight.Fixed
                    // instead of the root's content-driven height.
                    TextButton(
                        enabled = enabled,
                        onClick = {
                            bottomSheet.push(
                                title = "固定高度列表",
                                height = BottomSheetHeight.Fixed(SampleListHeight),
                            ) { listEnabled ->
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                ) {
                                    // Each row captures its own item value, so the detail page can
                                    // show which row opened it.
                                    items((1..40).toList()) { item ->
                                        TextButton(
                                            enabled = listEnabled,
                                            modifier = Modifier.fillMaxWidth(),
                                            onClick = {
                                                bottomSheet.replace(title = "替换后的内容") { detailEnabled ->
                                                    TextButton(
                                                        enabled = detailEnabled,
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .padding(SampleInset),
                                                        onClick = bottomSheet::pop,
                                                    ) {
                                                        // The detail page replaces the list rather than
                                                        // being pushed, so bottomSheet::pop leaves the list
                                                        // out of the path back.
                                                        Text("第 $item 项，返回输入页")
                                                    }
                                                }
                                            },
                                        ) {
                                            Text("第 $item 项")
                                        }
                                    }
                                }
                            }
                        },
                    ) {
                        Text("自动推入固定高度")
                    }
                }
            }
        }
    }
    TextButton(onClick = showRoot) {
        Text("显示 bottomSheet")
    }
    // The container is drawn after the trigger button and uses the current paper colour from
    // LocalAppPreferences as its background.
    BottomSheetContainerView(
        state = bottomSheet,
        background = LocalAppPreferences.current.paperColor.color,
    )
}
