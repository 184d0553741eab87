/*
 * Keeps the app's UI settings in a private SharedPreferences file and mirrors each one in Compose
 * state, so screens that read a property recompose when it changes. Each value is read once at
 * construction, and unknown or unreadable stored data falls back to a default. Each update method
 * sets the state first and then writes the same value back under its key. The home layout alone is
 * also migrated from an older single-page key and saved at startup.
 */
package com.calbevex.iplan.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.calbevex.iplan.feature.NoteListDisplayStyle
import com.calbevex.iplan.feature.calendar.CalendarOptions
import com.calbevex.iplan.feature.guide.VideoTutorialProgress
import com.calbevex.iplan.feature.habit.HabitDetailFocusRange
import com.calbevex.iplan.feature.habit.HabitDetailMetricRange
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.ranges.coerceIn

class AppPreferences(context: Context) {
    /**
     * The application context is used so this object does not hold on to an activity passed in as
     * the context.
     */
    private val storage = context.applicationContext.getSharedPreferences("iplan-ui", Context.MODE_PRIVATE)
    internal val videoTutorialProgress = VideoTutorialProgress(context)
    /**
     * An enum is matched by its stored name, so a missing key or a name no longer in the enum
     * gives Gray.
     */
    var paperColor by mutableStateOf(
        PaperColor.entries.firstOrNull { it.name == storage.getString("paper-color", null) } ?: PaperColor.Gray
    )
        private set
    var paperDots by mutableStateOf(storage.getBoolean("paper-dots", true))
        private set
    var homeLayout by mutableStateOf(readHomeLayout())
        private set
    internal var noteListDisplayStyle by mutableStateOf(
        NoteListDisplayStyle.entries.firstOrNull { it.name == storage.getString("note-list-display-style", null) }
            ?: NoteListDisplayStyle.List
    )
        private set
    internal var habitDetailFocusRange by mutableStateOf(
        HabitDetailFocusRange.entries.firstOrNull { it.name == storage.getString("habit-detail-focus-range", null) }
            ?: HabitDetailFocusRange.Recent30Days
    )
        private set
    internal var habitDetailMetricRange by mutableStateOf(
        HabitDetailMetricRange.entries.firstOrNull { it.name == storage.getString("habit-detail-metric-range", null) }
            ?: HabitDetailMetricRange.Recent30Days
    )
        private set
    /**
     * Stored JSON that fails to decode is dropped silently and CalendarOptions() is used instead.
     */
    var calendar by mutableStateOf(
        storage.getString("calendar-options", null)
            ?.let { runCatching { Json.decodeFromString<CalendarOptions>(it) }.getOrNull() }
            ?: CalendarOptions()
    )
        private set

    init {
        // Writing the layout only when the key is absent saves the result of the legacy migration
        // once, so later starts read it from JSON.
        if (!storage.contains("home-layout")) saveHomeLayout(homeLayout)
    }

    fun updatePaperColor(value: PaperColor) {
        paperColor = value
        storage.edit { putString("paper-color", value.name) }
    }

    fun updatePaperDots(value: Boolean) {
        paperDots = value
        storage.edit { putBoolean("paper-dots", value) }
    }

    /**
     * A stored JSON layout wins when it decodes; otherwise the old "home" key is mapped, so
     * "Records" gives Habit and a missing value gives Week.
     */
    private fun readHomeLayout(): HomeLayout {
        storage.getString("home-layout", null)?.let { stored ->
            runCatching {
                Json.decodeFromString<HomeLayout>(stored).normalized()
            }.getOrNull()?.let { return it }
        }
        // Older versions stored only a single home page under "home"
        val legacy = when (storage.getString("home", null)) {
            "Records" -> HomePage.Habit
            "Anniversary" -> HomePage.Anniversary
            "Notes" -> HomePage.Note
            else -> HomePage.Week
        }
        // The legacy page is placed first and distinct() removes its repeat from the defaults, and
        // it is also the selected page.
        return HomeLayout(
            enabled = (listOf(legacy) + HomePage.defaults).distinct(),
            selected = legacy,
        ).normalized()
    }

    internal fun setNoteListDisplayStyle(style: NoteListDisplayStyle) {
        noteListDisplayStyle = style
        storage.edit { putString("note-list-display-style", style.name) }
    }

    internal fun updateHabitDetailFocusRange(range: HabitDetailFocusRange) {
        habitDetailFocusRange = range
        storage.edit { putString("habit-detail-focus-range", range.name) }
    }

    internal fun updateHabitDetailMetricRange(range: HabitDetailMetricRange) {
        habitDetailMetricRange = range
        storage.edit { putString("habit-detail-metric-range", range.name) }
    }

    fun updateCalendar(value: CalendarOptions) {
        // Rows are clamped before saving, so 8f becomes 6f and 0.5f becomes 1f, and the clamped
        // copy is what gets serialized.
        calendar = value.copy(rows = value.rows.coerceIn(1f, 6f))
        storage.edit { putString("calendar-options", Json.encodeToString(calendar)) }
    }

    fun selectHome(page: HomePage) {
        // A page that is not in the enabled list is ignored, with no change in state or storage.
        if (page in homeLayout.enabled) saveHomeLayout(homeLayout.copy(selected = page))
    }

    fun saveHomeLayout(layout: HomeLayout) {
        // The normalized layout is what is stored in state and encoded, so both always match.
        homeLayout = layout.normalized()
        storage.edit { putString("home-layout", Json.encodeToString(homeLayout)) }
    }
}
