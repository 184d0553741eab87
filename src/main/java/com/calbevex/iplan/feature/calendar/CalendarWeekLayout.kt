/*
 * Lays out one calendar week for drawing. Plans, tasks, anniversaries, notes and an optional draft
 * range are taken from a snapshot and turned into integer layout units (1/64 dp). They are sent as
 * JSON to the native engine through `calendarLayoutWeek`, and the rectangles it returns are mapped
 * back to pixels, with titles ellipsized to fit. Output items are matched back to their data by
 * kind and id: plans and tasks through `itemsById`, and anniversaries and notes through a day
 * index stored as the id string. The result holds the draw items, seven day labels with overflow
 * counts, and the draft rectangle kept apart from the items.
 */
package com.calbevex.iplan.feature.calendar

import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.time.LocalDate
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import uniffi.iplan_core_ffi.calendarLayoutWeek

/**
 * `week` is the epoch day of the first column. `createPreviewFrame` is set only when a create
 * range was passed in and the engine returned a rectangle for it.
 */
internal data class CalendarWeekLayout(
    val week: Long,
    val items: List<CalendarDrawItem>,
    val days: List<CalendarDayLabel>,
    val createPreviewFrame: RectF?
)

/**
 * Fixed-point scale: 1.5 dp becomes 96 units, so dp values down to 1/64 survive as integers.
 */
private const val LayoutUnitsPerDp = 64f
/**
 * Id that marks the draft range, so its rectangle can be picked out of the engine output.
 */
private const val DraftLayoutId = "calendar-create-preview"

private val layoutJson = Json { ignoreUnknownKeys = true }

/**
 * The title is centred on its x coordinate. The same paint is used here to measure the titles.
 */
internal fun calendarPlanTitlePaint(scaledDensity: Float): TextPaint =
    TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = CalendarMetrics.BarSize * scaledDensity
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }

/**
 * Reserves room for the " · done/total" suffix first, then ellipsizes the title into what is left.
 * For example, with 100 px available and a suffix 40 px wide, the title gets 60 px. If the title
 * ellipsizes to nothing, only the progress is shown, ellipsized to the full width.
 */
internal fun calendarPlanBarTitle(plan: CalendarSpan, paint: TextPaint, availableWidth: Float): String {
    if (availableWidth <= 0f) return ""
    val progress = "${plan.completedTaskCount}/${plan.totalTaskCount}"
    val suffix = " · $progress"
    val titleWidth = availableWidth - paint.measureText(suffix)
    val title = TextUtils.ellipsize(plan.title, paint, titleWidth.coerceAtLeast(0f), TextUtils.TruncateAt.END)
    return if (title.isNotEmpty()) "$title$suffix"
    else TextUtils.ellipsize(progress, paint, availableWidth, TextUtils.TruncateAt.END).toString()
}

/**
 * Rounds up, so even 0.01 dp becomes 1 unit.
 */
private fun Float.units(): Int = ceil(this * LayoutUnitsPerDp).toInt()

/**
 * A span of epoch days [start, end) as the layout engine's day columns 0..7 of the week starting
 * at [week], with an exclusive end; the flags tell whether it runs on beyond the row's edges.
 */
internal fun calendarLayoutSpan(week: Long, start: Long, end: Long): LayoutSpan = LayoutSpan(
    start = (start - week).coerceIn(0L, 7L).toDouble(),
    end = (end - week).coerceIn(0L, 7L).toDouble(),
    continuesBefore = start < week,
    continuesAfter = end > week + 7,
)

/**
 * `width` and `height` are in pixels. `density` converts them to dp, and `scaledDensity` sizes the
 * text.
 */
internal fun buildCalendarWeek(
    snapshot: CalendarSnapshot,
    week: Long,
    width: Int,
    height: Int,
    density: Float,
    scaledDensity: Float,
    selectedId: String?,
    notePageIndexes: Map<Long, Int> = emptyMap(),
    createRange: CalendarRange? = null,
    planPreview: CalendarPlanRangePreview? = null,
): CalendarWeekLayout {
    val drawableWidth = width / density
    val weekEnd = week + 7L
    // All values are in layout units. `contentBottom` sits 22 dp above the bottom edge but never
    // above `contentTop`. For example, 600 px at density 2 gives 300 − 22 = 278 dp, which is 17792
    // units.
    val metrics = LayoutMetrics(
        width = floor(drawableWidth * LayoutUnitsPerDp).toInt(),
        contentTop = CalendarMetrics.DayHeader.units(),
        contentBottom = floor((height / density - 22f) * LayoutUnitsPerDp).toInt().coerceAtLeast(CalendarMetrics.DayHeader.units()),
        barHeight = CalendarMetrics.BarHeight.units(),
        barInset = CalendarMetrics.BarInset.units(),
        verticalGap = 2f.units(),
        anniversaryGap = CalendarMetrics.AnniversaryGap.units(),
        anniversaryInset = 0,
        noteSpacing = 4f.units(),
        maxNoteLanes = CalendarMetrics.MaxNoteLanes,
    )
    val plansById = snapshot.plansById
    // The preview copies the stored plan with the dragged range put in. It is null if the id is
    // not in the snapshot.
    val previewPlan = planPreview?.let { preview -> plansById[preview.id]?.copy(start = preview.range.start, end = preview.range.end) }
    // The stored copy of the previewed plan is dropped, and the preview is added only if it
    // overlaps [week, weekEnd). Sorting by `created`, then `id`, fixes the order in which plans
    // reach the engine.
    val weekPlans = (snapshot.planIndex.query(week, weekEnd).filterNot { it.id == previewPlan?.id } + listOfNotNull(previewPlan?.takeIf { it.start < weekEnd && it.end > week })).sortedWith { left, right ->
        compareValues(left.created, right.created).takeIf { it != 0 } ?: compareValues(left.id, right.id)
    }
    // Starts are clamped to the week, so every task that begins earlier ties at `week`. Ties are
    // then broken by unfinished before finished, then by `order`, then by `id`.
    val weekTasks = snapshot.taskIndex.query(week, weekEnd).sortedWith { left, right ->
        compareValues(max(left.start, week), max(right.start, week)).takeIf { it != 0 }
            ?: compareValues(left.finished, right.finished).takeIf { it != 0 }
            ?: compareValues(left.order, right.order).takeIf { it != 0 }
            ?: compareValues(left.id, right.id)
    }
    // Keyed by kind and id together, so a plan and a task with the same id stay separate.
    val itemsById = (weekPlans + weekTasks).associateBy { it.kind to it.id }
    val occurrencesByDay = snapshot.occurrences(week, weekEnd)

    // Notes are only laid out when a day column leaves room for them.
    val reservedNoteHeight = (drawableWidth / 7f * 2f - 8f).coerceAtLeast(0f)
    // Items go in this order: plans, then the draft, then the anniversaries and notes for each
    // day, then tasks.
    val layoutInput = LayoutInput(
        items = buildList {
            weekPlans.forEach { span ->
                add(
                    LayoutItem(
                        id = span.id,
                        kind = LayoutKind.Plan,
                        span = calendarLayoutSpan(week, span.start, span.end),
                        state = if (span.id == selectedId) PlanState.Selected else PlanState.Regular,
                    ),
                )
            }
            createRange?.let { range ->
                add(
                    LayoutItem(
                        id = DraftLayoutId,
                        kind = LayoutKind.Plan,
                        span = calendarLayoutSpan(week, range.start, range.end),
                        state = PlanState.Draft,
                    ),
                )
            }
            // The day index, as a string, is the id for anniversaries and notes; it is parsed back
            // when the output is read.
            for (dayIndex in 0..6) {
                val day = week + dayIndex
                // An anniversary item is added only for days that have at least one occurrence.
                if (occurrencesByDay[day].orEmpty().isNotEmpty()) {
                    add(LayoutItem(id = dayIndex.toString(), kind = LayoutKind.Anniversary, day = dayIndex, height = CalendarMetrics.AnniversaryHeight.units()))
                }
                if (reservedNoteHeight > 0f && snapshot.notes[day].orEmpty().isNotEmpty()) {
                    // The note height is its width times `NoteRatio`, both converted to units.
                    add(LayoutItem(id = dayIndex.toString(), kind = LayoutKind.Note, day = dayIndex, width = reservedNoteHeight.units(), height = (reservedNoteHeight * CalendarMetrics.NoteRatio).units()))
                }
            }
            weekTasks.forEach { task ->
                add(LayoutItem(id = task.id, kind = LayoutKind.Task, span = calendarLayoutSpan(week, task.start, task.end)))
            }
        },
        metrics = metrics,
    )
    // `calendarLayoutWeek` takes and returns JSON strings. Any exception from encoding, the native
    // call or decoding is logged and replaced by an empty layout, which gives a week with no items
    // and no overflow counts.
    val layout = try {
        layoutJson.decodeFromString<LayoutOutput>(calendarLayoutWeek(layoutJson.encodeToString(layoutInput)))
    } catch (exception: Exception) {
        Log.e("PlanCalendar", "Unable to lay out calendar week", exception)
        LayoutOutput(items = emptyList(), overflowByDay = emptyList())
    }
    val todoPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = CalendarMetrics.BarSize * scaledDensity }
    val anniversaryPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = CalendarMetrics.NoteSize * scaledDensity }
    val noteTextSizePx = CalendarMetrics.NoteSize * scaledDensity
    val planTitlePaint = calendarPlanTitlePaint(scaledDensity)
    var createPreviewRect: RectF? = null
    // Each output rectangle is converted from layout units back to pixels with `density`.
    val drawItems = layout.items.mapNotNull { item ->
        val rect = item.rect.toPixels(density)
        when (item.kind) {
            LayoutKind.Plan, LayoutKind.Task -> {
                // The draft rectangle is kept apart from the items and is not drawn as a plan bar.
                if (item.kind == LayoutKind.Plan && item.id == DraftLayoutId && createRange != null) {
                    createPreviewRect = rect
                    return@mapNotNull null
                }
                val kind = if (item.kind == LayoutKind.Plan) CalendarItemKind.Plan else CalendarItemKind.Task
                // Plan or task ids that are not in this week's input are dropped.
                val span = itemsById[kind to item.id] ?: return@mapNotNull null
                // 6 dp of the bar's width is kept free of text.
                val titleWidth = (rect.width() - 6f * density).coerceAtLeast(0f)
                val title = if (kind == CalendarItemKind.Plan) {
                    calendarPlanBarTitle(span, planTitlePaint, titleWidth)
                } else {
                    TextUtils.ellipsize(span.title, todoPaint, titleWidth, TextUtils.TruncateAt.END).toString()
                }
                CalendarDrawItem(
                    kind = kind,
                    id = span.id,
                    frame = rect,
                    title = title,
                    color = span.color,
                    span = span,
                )
            }

            LayoutKind.Anniversary -> {
                val day = week + item.id.toInt()
                val occurrences = occurrencesByDay[day].orEmpty()
                val first = occurrences.first()
                // One occurrence shows its own title; several show a count instead.
                val title = TextUtils.ellipsize(if (occurrences.size == 1) first.title else "${occurrences.size} 个纪念日", anniversaryPaint, (rect.width() - 4f * density).coerceAtLeast(0f), TextUtils.TruncateAt.END).toString()
                CalendarDrawItem(
                    kind = CalendarItemKind.Anniversary,
                    id = first.id,
                    frame = rect,
                    title = title,
                    // Several anniversaries on one day share a neutral color.
                    color = if (occurrences.size == 1) first.color else 0xFF929384.toInt(),
                    count = occurrences.size,
                )
            }

            LayoutKind.Note -> {
                val day = week + item.id.toInt()
                val notes = snapshot.notes[day].orEmpty()
                // The stored page index defaults to 0 and is clamped into the notes' index range.
                val selectedIndex = (notePageIndexes[day] ?: 0).coerceIn(0, notes.lastIndex)
                val textWidth = (rect.width() - 10f * density).toInt().coerceAtLeast(1)
                // Only the selected page and its neighbours are built. For example, index 3 of 6
                // notes builds pages 2..4, and index 0 builds 0..1.
                val pages = ((max(0, selectedIndex - 1))..min(notes.lastIndex, selectedIndex + 1)).map { index ->
                    val note = notes[index]
                    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                        textSize = noteTextSizePx
                        color = CalendarMetrics.TextMain
                    }
                    CalendarNotePage(
                        index = index,
                        id = note.id,
                        color = note.color,
                        text = StaticLayout.Builder.obtain(note.text, 0, note.text.length, paint, textWidth)
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                            .setIncludePad(false)
                            .setMaxLines(4)
                            .setEllipsize(TextUtils.TruncateAt.END)
                            .build(),
                    )
                }
                // The selected index is always within the built range, so this lookup finds it.
                val selected = pages.first { it.index == selectedIndex }
                CalendarDrawItem(
                    kind = CalendarItemKind.Note,
                    id = selected.id,
                    frame = rect,
                    title = "",
                    color = selected.color,
                    note = selected.text,
                    count = notes.size,
                    noteDay = day,
                    noteIndex = selectedIndex,
                    notePages = pages,
                )
            }
        }
    }

    // Seven labels are always built, even after a failed layout; a missing overflow entry counts
    // as zero, which gives empty overflow strings.
    val days = (0..6).map { index ->
        val overflow = layout.overflowByDay.getOrNull(index)
        val plans = overflow?.plans ?: 0
        val tasks = overflow?.tasks ?: 0
        val day = week + index
        CalendarDayLabel(
            day = day,
            text = LocalDate.ofEpochDay(day).dayOfMonth.toString(),
            overflowPlans = if (plans > 0) "+${plans}计划" else "",
            overflowTasks = if (tasks > 0) "+${tasks}任务" else "",
        )
    }
    return CalendarWeekLayout(week, drawItems, days, createPreviewRect)
}
