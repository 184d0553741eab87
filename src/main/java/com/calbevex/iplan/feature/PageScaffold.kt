package com.calbevex.iplan.feature

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.pageWindowInsets

@Composable
fun PageScaffold(
    title: String,
    onBack: () -> Unit,
    actions: List<ButtonAction> = emptyList(),
    avoidIme: Boolean = false,
    contentInset: Dp = 20.dp,
    contentGap: Dp = 12.dp,
    centerTitle: Boolean = false,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    scrollState: ScrollState = rememberScrollState(),
    onScrollViewportTop: ((Float) -> Unit)? = null,
    header: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    PaperBackground(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().pageWindowInsets()) {
            CommonTopBar(title, onBack, actions = actions, centerTitle = centerTitle)
            // The header sits outside the scroll area and does not scroll.
            header?.invoke(this)
            // weight(1f) gives the scroll area all height left between header and footer, so those
            // two stay fixed while only this column scrolls. Modifier order matters: imePadding
            // before verticalScroll shrinks the viewport above the keyboard, and padding after
            // verticalScroll insets the scrolled content, so the inset scrolls with it.
            Column(
                Modifier
                    .weight(1f)
                    .then(
                        // Reports the on-screen top edge of the scroll viewport.
                        if (onScrollViewportTop == null) Modifier else Modifier.onGloballyPositioned { coordinates ->
                            val top = coordinates.positionOnScreen().y
                            // positionOnScreen can yield a non-finite y, so the callback only ever
                            // receives finite values.
                            if (top.isFinite()) onScrollViewportTop(top)
                        }
                    )
                    .then(if (avoidIme) Modifier.imePadding() else Modifier)
                    .verticalScroll(scrollState)
                    .padding(contentInset),
                verticalArrangement = Arrangement.spacedBy(contentGap),
                content = content
            )
            // The footer sits below the weighted scroll area, so it stays at the bottom.
            footer?.invoke(this)
        }
    }
}
