package com.calbevex.iplan.feature.guide

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.R
import com.calbevex.iplan.feature.HorizontalFilterChip
import com.calbevex.iplan.feature.HorizontalFilterRow
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.ButtonAction
import com.calbevex.iplan.ui.components.CommonTopBar
import com.calbevex.iplan.ui.components.pageWindowInsets

/**
 * The filter row and the grid share this inset, so the chips line up with the grid's edge.
 */
private val CatalogInset = 16.dp
private val ColumnGap = 12.dp
private val RowGap = 20.dp
private val CellGap = 8.dp
private val CoverRadius = 12.dp

/** The tutorial tag set in order of first appearance. Derived from [videoTutorials] itself, so
 * every chip always has at least one tutorial behind it. */
private val CatalogTags: List<Int> = videoTutorials.flatMap { it.tags }.distinct()

/** Full-screen video tutorial catalog: a top bar with a close button, a tag filter row and a
 * two-column grid of tutorial cells; tapping a cell opens it in [VideoTutorialDialog].
 * [progress] supplies each tutorial's watched status. */
@Composable
fun VideoTutorialCatalogScreen(
    progress: VideoTutorialProgress,
    onClose: () -> Unit,
) {
    // Selected tag (null = all) and the id of the tutorial being played (null = none);
    // rememberSaveable so both survive configuration changes.
    val selectedTag = rememberSaveable { mutableStateOf<Int?>(null) }
    val playingId = rememberSaveable { mutableStateOf<String?>(null) }
    // Hoisted grid state so switching the tag filter can snap back to item 0.
    val gridState = rememberLazyGridState()
    val currentTag = selectedTag.value
    // Recomputed only when the selected tag changes, not on every recomposition.
    val visible = remember(currentTag) {
        if (currentTag == null) videoTutorials else videoTutorials.filter { currentTag in it.tags }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pageWindowInsets(),
    ) {
        CommonTopBar(
            title = stringResource(R.string.video_guide_title),
            centerTitle = true,
            actions = listOf(ButtonAction(stringResource(R.string.video_guide_close), AppIcon.Close, onClick = onClose)),
        )

        HorizontalFilterRow(horizontalInset = CatalogInset) {
            // "All" clears the filter; otherwise select the tapped tag.
            item {
                HorizontalFilterChip(stringResource(R.string.video_guide_all), selected = selectedTag.value == null) {
                    selectTag(gridState, selectedTag, null)
                }
            }
            // Tag ids are distinct, so they are valid unique lazy keys. Duplicate keys would make
            // the lazy row throw.
            items(CatalogTags.size, key = { CatalogTags[it] }) { index ->
                val tagLabel = CatalogTags[index]
                HorizontalFilterChip(stringResource(tagLabel), selected = selectedTag.value == tagLabel) {
                    selectTag(gridState, selectedTag, tagLabel)
                }
            }
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = gridState,
            contentPadding = PaddingValues(CatalogInset),
            verticalArrangement = Arrangement.spacedBy(RowGap),
            horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        ) {
            // Lazy keys must be unique among visible items. Keying by id keeps each cell's item
            // state attached to its tutorial when the filter changes.
            items(visible.size, key = { visible[it].id }) { index ->
                val tutorial = visible[index]
                VideoTutorialCell(tutorial, progress.status(tutorial)) { playingId.value = tutorial.id }
            }
        }
    }

    // Player dialog for the tutorial being played; "next" walks the currently filtered list
    // with wrap-around at the end.
    val playingIndex = visible.indexOfFirst { it.id == playingId.value }
    // The dialog shows only while the playing id is in the filtered list. If the filter drops that
    // tutorial, the dialog disappears but playingId stays set, so it comes back when a filter
    // containing it is chosen again.
    if (playingIndex >= 0) {
        val tutorial = visible[playingIndex]
        VideoTutorialDialog(
            tutorial = tutorial,
            onWatched = progress::markWatched,
            onClose = { playingId.value = null },
            onNext = { playingId.value = visible[(playingIndex + 1) % visible.size].id },
            nextEnabled = visible.size > 1,
        )
    }
}

private fun selectTag(
    gridState: LazyGridState,
    selectedTag: MutableState<Int?>,
    tag: Int?,
) {
    // Tapping the chip that is already selected does nothing, so the grid keeps its scroll
    // position.
    if (selectedTag.value == tag) return
    selectedTag.value = tag
    // The grid's contents were just replaced, so the next layout starts at the top instead of an
    // old offset.
    gridState.requestScrollToItem(0)
}

/**
 * One catalog cell: title, watched status and a 3:4 cover image; the whole cell is clickable.
 */
@Composable
private fun VideoTutorialCell(
    tutorial: VideoTutorial,
    status: VideoTutorialStatus,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(CellGap),
    ) {
        Text(
            text = stringResource(tutorial.title),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(status.label),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Image(
            painter = painterResource(tutorial.cover),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(TutorialVideoAspectRatio) // 3:4 portrait
                .clip(RoundedCornerShape(CoverRadius))
                .background(TutorialVideoBackground),
        )
    }
}
