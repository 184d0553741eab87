package com.calbevex.iplan.feature.timeline

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.unit.Dp
import com.calbevex.iplan.data.CoreKind
import com.calbevex.iplan.data.CoreSnapshot
import com.calbevex.iplan.data.LocalEntity
import kotlinx.serialization.json.Json
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

private const val CenterPage = 50000

private const val Minute = 60L

internal val GestureThreshold = Dp(6f)

private val HourLabelWidth = Dp(46f)

val BlockShape = RoundedCornerShape(Dp(7f))

private val DayLabelHeight = Dp(42f)

// Persists the draft as JSON; an empty string stands for "no draft".
private val FocusDraftSaver: Saver<FocusDraft?, String> = Saver(
    save = { draft -> draft?.let { Json.encodeToString(FocusDraft.serializer(), it) } ?: "" },
    restore = { text -> text.takeIf { it.isNotEmpty() }?.let { Json.decodeFromString(FocusDraft.serializer(), it) } },
)

/**
 * floorDiv rounds negatives down as well: 125.7 gives 120, -90 gives -120.
 */
internal fun minuteFloor(seconds: Double): Long = Math.floorDiv(seconds.toLong(), Minute) * Minute

// Rounds up to the next whole minute.
internal fun minuteCeiling(seconds: Long): Long = -Math.floorDiv(-seconds, Minute) * Minute

fun LocalDate.startSeconds(): Long = atStartOfDay(ZoneId.systemDefault()).toEpochSecond()

fun LocalEntity.timeRange(): TimeRange? {
    val start = number("start_at") ?: return null
    val duration = number("duration") ?: return null
    val end = start + duration
    // Zero or negative durations yield no range.
    if (end <= start) return null
    // Start is truncated and end rounded up, so the range covers the whole span: start 10.5 with
    // duration 2 gives TimeRange(10, 13).
    return TimeRange(start.toLong(), ceil(end).toLong())
}

fun focusTitle(record: LocalEntity, snapshot: CoreSnapshot): String {
    val name = record.text("name")
    if (name.isNotBlank()) return name
    // A blank name falls back to the habit title, then to a fixed label.
    return snapshot.find(CoreKind.Habit, record.text("habit_id"))?.title ?: "专注"
}

fun durationText(seconds: Long): String {
    // Negative input shows as 0 minutes; leftover seconds are dropped, so 3725 gives "1 小时 2 分钟".
    val minutes = (seconds.coerceAtLeast(0L) / 60)
    val hours = minutes / 60
    val rest = minutes % 60
    return if (hours > 0) "$hours 小时 $rest 分钟" else "$rest 分钟"
}

fun formatTime(seconds: Long, pattern: String): String =
    Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern(pattern))
