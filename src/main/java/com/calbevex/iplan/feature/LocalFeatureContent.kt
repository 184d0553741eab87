/*
 * Chooses the screen body for a feature: Records shows the habit list and receives the entity
 * callback, and every other feature gets a full-size empty-state message.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calbevex.iplan.app.Feature
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.feature.habit.HabitListScreen
import com.calbevex.iplan.ui.components.EmptyState

@Composable
fun LocalFeatureContent(feature: Feature, onEntity: (PageId, String?) -> Unit) {
    if (feature == Feature.Records) {
        HabitListScreen(onEntity)
    } else {
        // Every Feature value other than Records reaches this branch.
        Box(Modifier.fillMaxSize()) { EmptyState("复盘功能尚未接入", "当前只保存非复盘的本地数据。") }
    }
}
