/*
 * Builds the home sidebar as a full-height column with two parts: an upper part that scrolls and a
 * footer that stays pinned at the bottom. The upper part holds the account row, the sync status
 * and the feature grid. The footer holds the guide, video tutorial and settings rows. Data comes
 * from the passed LocalDataStore's cloudState, and every tap is handed to the onFeature, onPage or
 * onVideoTutorials callbacks, so the sidebar keeps no state of its own beyond the remembered
 * scroll position. SidebarFooterItem draws each footer row.
 */
package com.calbevex.iplan.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.R
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.IPlanButtonGroup
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.components.pageWindowInsets
import com.calbevex.iplan.ui.theme.IPlanColors

private val SidebarInset = 24.dp
/**
 * Reused as the scroll area's top padding, the divider's vertical padding and the bottom gap of
 * each feature group and of the footer, so changing it shifts all of these spaces together.
 */
private val SidebarGroupGap = 20.dp
private val SidebarIconSide = 44.dp
private val SidebarButtonHeight = 64.dp
private val SidebarFooterRowHeight = 48.dp
private val SidebarFooterInset = 8.dp
private val SidebarFooterIconGap = 6.dp
private val SidebarFooterIconSide = 22.dp

@Composable
fun HomeSidebar(
    store: LocalDataStore,
    onFeature: (HomePage) -> Unit,
    onPage: (PageId) -> Unit,
    videoTutorialCounts: String,
    onVideoTutorials: () -> Unit,
) {
    // Read once per composition; both the user check and the pending_merge check below come from
    // this same snapshot.
    val cloudState = store.cloudState
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .pageWindowInsets()
            .padding(horizontal = SidebarInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Scrollable upper part: account row, sync status and the feature groups
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = SidebarGroupGap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to a fixed not-signed-in label when user is null. Tapping opens the
                // Account page either way. weight(1f) gives the label all width left over by the
                // sync button, and long emails are cut to one line with an ellipsis.
                Text(
                    cloudState.user?.email ?: "未登录",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f).clickable(
                        role = Role.Button, onClick = { onPage(PageId.Account) },
                    ).padding(vertical = 8.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The sync button appears only for a signed-in user with no pending merge. It is
                // disabled while store.accountBusy is true, and its action runs requestSync
                // through store.accountAction.
                if (cloudState.user != null && !cloudState.pending_merge) {
                    IPlanButtonGroup(
                        listOf(
                            ButtonAction(
                                "立即同步",
                                AppIcon.Refresh,
                                enabled = !store.accountBusy,
                                onClick = { store.accountAction { it.requestSync() } },
                            ),
                        ),
                    )
                }
            }
            // The status line sends taps to the same Account page as the email label.
            SidebarSyncStatus(store, { onPage(PageId.Account) })
            HorizontalDivider(
                modifier = Modifier.padding(vertical = SidebarGroupGap),
                color = IPlanColors.border,
            )
            // Each entry destructures into a group label and its pages, and is drawn as a label
            // followed by one row of equal-width buttons.
            HomePage.groups.forEach { (group, items) ->
                Text(
                    group,
                    color = IPlanColors.secondary,
                    style = MaterialTheme.typography.labelMedium,
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = SidebarGroupGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every page gets a fixed-height cell of weight 1f with its icon above its
                    // one-line title; a tap passes that page to onFeature.
                    items.forEach { page ->
                        Column(
                            Modifier
                                .weight(1f)
                                .height(SidebarButtonHeight)
                                .clickable(role = Role.Button) { onFeature(page) },
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            IPlanIcon(
                                page.icon,
                                null,
                                modifier = Modifier.size(SidebarIconSide),
                            )
                            Text(page.title, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                        }
                    }
                    // Pad shorter groups so buttons keep the same width across rows
                    repeat(HomePage.defaults.size - items.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        // Sits outside the weighted scroll column, so the footer keeps its place at the bottom
        // however far the upper part is scrolled.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = SidebarGroupGap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SidebarFooterItem("使用指南", AppIcon.Book, onClick = { onPage(PageId.Guide) })
            // Only this row passes a detail string, so the tutorial counts show at its right edge.
            SidebarFooterItem(
                stringResource(R.string.video_guide_title),
                AppIcon.Play,
                videoTutorialCounts,
                onVideoTutorials,
            )
            SidebarFooterItem("设置", AppIcon.Settings, onClick = { onPage(PageId.Settings) })
        }
    }
}

/**
 * Draws one footer row of at least SidebarFooterRowHeight: an icon, a title and an optional
 * detail, with the whole row clickable as one button.
 */
@Composable
private fun SidebarFooterItem(
    title: String,
    icon: AppIcon,
    detail: String? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = SidebarFooterRowHeight)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = SidebarFooterInset),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SidebarFooterIconGap),
    ) {
        IPlanIcon(icon, null, modifier = Modifier.size(SidebarFooterIconSide))
        Text(title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // With no detail, the title takes all width after the icon. With a detail, both texts have
        // weight 1f and split the remaining width in half, and the detail is aligned to the end.
        if (detail != null) {
            Text(
                detail,
                style = MaterialTheme.typography.labelSmall,
                color = IPlanColors.secondary,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
