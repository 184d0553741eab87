/*
 * Shows the detail page for one habit, looked up by id in the core snapshot. The page has a top
 * bar with an edit action and a tab row over the sections whose feature flags are set on the
 * habit. Below that, the chosen section's content sits in a scrolling area, with a check-in
 * feedback overlay on top. The chosen section and the check-in month offset are saved per id. The
 * current date is refreshed on every resume and again at each local midnight. If a habit that was
 * shown disappears while the page is resumed, the page navigates back.
 */
package com.calbevex.iplan.feature.habit

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import com.calbevex.iplan.R
import com.calbevex.iplan.app.LocalAppPreferences
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.LocalCoreSnapshot
import com.calbevex.iplan.feature.ScreenActions
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.pageWindowInsets

import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime

import kotlinx.coroutines.delay

/**
 * DetailTabInset pads inside the grey tab track, so the white active tab sits 2dp clear of the
 * track's rounded edge.
 */
private val DetailContentInset = 16.dp
private val DetailContentTop = 8.dp
private val DetailContentBottom = 32.dp
private val DetailContentMaxWidth = 760.dp
private val DetailTabGap = 12.dp
private val DetailTabHeight = 44.dp
private val DetailTabInset = 2.dp
private val DetailTabSpacing = 4.dp
private val DetailTabShape = RoundedCornerShape(12.dp)
private val DetailTabItemShape = RoundedCornerShape(9.dp)
private val DetailTabBackground = Color.Black.copy(alpha = 0.05f)
private val DetailTabTextSize = 17.sp
private val DetailEmptyTextSize = 15.sp

@Composable
fun HabitDetailScreen(id: String, actions: ScreenActions) {
  val preferences = LocalAppPreferences.current
  val core = LocalCoreSnapshot.current
  val entity = core.find(CoreKind.Habit, id)
  val lifecycleOwner = LocalLifecycleOwner.current
  // This is read as state so that the effect below restarts when the page reaches RESUMED.
  val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
  // Leave the page once a habit that was shown is no longer found.
  var wasVisible by rememberSaveable(id) { mutableStateOf(false) }
  // The effect is keyed on presence rather than on the entity itself, so edits to the habit do not
  // restart it. While paused, for example with the editor on top, a missing habit is ignored. Back
  // is triggered only after resuming. If the id never matched a habit, wasVisible stays false and
  // the page stays open.
  LaunchedEffect(entity != null, lifecycleState) {
    if (lifecycleState != Lifecycle.State.RESUMED) return@LaunchedEffect
    if (entity != null) {
      wasVisible = true
    } else if (wasVisible) {
      actions.back()
    }
  }
  // Sections keep their enum order and are filtered by each section's feature flag on the habit.
  // The list is empty when the habit is missing.
  val habitSections =
      HabitDetailSection.entries.filter { entity != null && entity.flag(it.feature.flag) }
  var requestedSection by rememberSaveable(id) { mutableStateOf(HabitDetailSection.CheckIn) }
  // requestedSection keeps the user's choice even while that section is disabled, so it comes back
  // if re-enabled. For example, with Focus requested and sections [CheckIn, Metric], CheckIn is
  // shown. With no sections, the result is null.
  val selectedSection =
      requestedSection.takeIf { it in habitSections } ?: habitSections.firstOrNull()
  var today by remember { mutableStateOf(LocalDate.now()) }
  // This counter is bumped on each resume and used as a key to rebuild the check-in section.
  var checkInResume by remember { mutableIntStateOf(0) }
  var checkInOffset by rememberSaveable(id) { mutableIntStateOf(0) }
  var feedbackCount by remember(id) { mutableIntStateOf(0) }
  // Each resume re-reads the date, returns the check-in calendar to the current month (offset 0)
  // and forces a fresh check-in section.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    today = LocalDate.now()
    checkInOffset = 0
    checkInResume++
  }
  // The effect restarts whenever today changes. It sleeps until the next local midnight and then
  // sets today, which schedules the following midnight. For example, at 23:59:30 the delay is
  // 30000 ms. The 1 ms floor keeps the delay positive.
  LaunchedEffect(today) {
    val now = ZonedDateTime.now()
    val nextDate = now.toLocalDate().plusDays(1).atStartOfDay(now.zone)
    val delayMillis = Duration.between(now, nextDate).toMillis().coerceAtLeast(1L)
    delay(delayMillis)
    today = LocalDate.now()
  }
  Box(
      modifier =
          Modifier.fillMaxSize()
              .background(preferences.paperColor.color)
              .pageWindowInsets()) {
        Column(Modifier.fillMaxSize()) {
          CommonTopBar(
              entity?.title ?: stringResource(R.string.habit_detail_title),
              onBack = actions.back,
              actions =
                  if (entity == null) {
                    emptyList()
                  } else {
                    listOf(
                        ButtonAction(
                            stringResource(R.string.habit_detail_edit_action),
                            AppIcon.Adjust,
                            onClick = { actions.openEntity(PageId.HabitEditor, entity.id) },
                        ),
                    )
                  },
          )
          // Without a habit, only the top bar is shown, with the default title and no actions.
          if (entity == null) return@Column
          // Every section is disabled: show a message instead of content.
          if (selectedSection == null) {
            Box(Modifier.fillMaxSize().padding(horizontal = DetailContentInset), Alignment.Center) {
              Text(
                  stringResource(R.string.habit_no_enabled_function_message),
                  color = habitCardMuted,
                  style = TextStyle(fontSize = DetailEmptyTextSize, fontWeight = FontWeight.Medium),
                  textAlign = TextAlign.Center,
              )
            }
            return@Column
          }
          // A single enabled section is shown without a tab row.
          if (habitSections.size > 1) {
            Spacer(Modifier.height(DetailTabGap))
            HabitDetailTabs(
                sections = habitSections,
                active = selectedSection,
                onSelected = { requestedSection = it },
            )
            Spacer(Modifier.height(DetailTabGap))
          }
          // Keying on the section gives each section its own fresh scroll state, so switching tabs
          // starts at the top.
          key(selectedSection) {
            Box(
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = DetailContentInset,
                        end = DetailContentInset,
                        top = DetailContentTop,
                        bottom = DetailContentBottom,
                    ),
                Alignment.TopCenter,
            ) {
              Column(
                  if (selectedSection == HabitDetailSection.CheckIn) Modifier.fillMaxWidth()
                  // Sections other than check-in get a maximum width.
                  else Modifier.widthIn(max = DetailContentMaxWidth).fillMaxWidth()
              ) {
                when (selectedSection) {
                  // Keying on the resume counter discards the check-in section's remembered state
                  // on each resume. The month offset is kept here, so it survives tab switches but
                  // is reset on resume.
                  HabitDetailSection.CheckIn -> key(checkInResume) {
                    HabitDetailCheckIn(
                        habit = entity,
                        today = today,
                        monthOffset = checkInOffset,
                        actions = actions,
                        onMonthChanged = { checkInOffset = it },
                        onCheckedIn = { feedbackCount++ },
                    )
                  }
                  HabitDetailSection.Focus -> HabitDetailFocus(entity, today, actions)
                  HabitDetailSection.Metric -> HabitDetailMetrics(entity, today, actions)
                }
              }
            }
          }
        }
        // This is placed after the Column inside the Box, so it draws above the page content at
        // the top centre.
        HabitCheckInFeedback(feedbackCount, Modifier.align(Alignment.TopCenter))
      }
}

/** Rich fixed tab selector without relying on Material tab item layout. */
@Composable
private fun HabitDetailTabs(
    sections: List<HabitDetailSection>,
    active: HabitDetailSection,
    onSelected: (HabitDetailSection) -> Unit,
) {
  // clip comes before background so the grey fill takes the rounded shape. The inner padding after
  // the background forms the track's inset. selectableGroup together with Role.Tab lets
  // accessibility services treat the items as one tab set.
  Row(
      Modifier.fillMaxWidth()
          .padding(horizontal = DetailContentInset)
          .height(DetailTabHeight)
          .clip(DetailTabShape)
          .background(DetailTabBackground)
          .padding(DetailTabInset)
          .selectableGroup(),
      horizontalArrangement = Arrangement.spacedBy(DetailTabSpacing),
      verticalAlignment = Alignment.Top,
  ) {
    // Each tab takes weight 1f, so all tabs get equal widths whatever their titles.
    sections.forEach { section ->
      val isActive = section == active
      // Only the active tab gets a white fill and the ink text colour. Inactive tabs stay
      // transparent over the grey track. Tapping a tab reports it through onSelected and does not
      // change state here.
      Box(
          Modifier.weight(1f)
              .fillMaxHeight()
              .clip(DetailTabItemShape)
              .background(if (isActive) Color.White else Color.Transparent)
              .selectable(selected = isActive, role = Role.Tab) { onSelected(section) },
          Alignment.Center,
      ) {
        // Long titles stay on one line and are cut off with an ellipsis.
        Text(
            stringResource(section.title),
            color = if (isActive) habitCardInk else habitCardMuted,
            style = TextStyle(fontSize = DetailTabTextSize, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}
