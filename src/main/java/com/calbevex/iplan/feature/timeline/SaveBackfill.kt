/*
 * Saves a backfilled focus session by passing the habit's id, the draft's start, end and original
 * value, and the overlapping entries to the repository in one call.
 */
package com.calbevex.iplan.feature.timeline

import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalEntity

internal suspend fun saveBackfill(
    repository: CoreRepository,
    habit: LocalEntity,
    draft: FocusDraft,
    overlaps: List<LocalEntity>,
) {
    repository.saveFocusBackfill(
        habit.id,
        draft.range.start,
        draft.range.end,
        draft.original,
        overlaps,
    )
}
