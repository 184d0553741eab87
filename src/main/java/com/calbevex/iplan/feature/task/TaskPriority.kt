/*
 * Four priority levels, each with a label, theme color and sort rank, and the lookups that turn a
 * level into display names and colors.
 */
package com.calbevex.iplan.feature.task

import androidx.compose.ui.graphics.Color
import com.calbevex.iplan.data.LocalEntity
import com.calbevex.iplan.sharedui.TaskItemPriority
import com.calbevex.iplan.ui.theme.AppColor
import com.calbevex.iplan.ui.theme.IPlanColors
import kotlinx.serialization.Serializable

@Serializable
enum class TaskPriority(val title: String, val color: Color, val sort: Int) {
    None("无", AppColor.taskPriorityNone, 3),
    Urgent("紧急", AppColor.taskPriorityUrgent, 2),
    Important("重要", AppColor.taskPriorityImportant, 1),
    Both("重要且紧急", AppColor.taskPriorityImportantAndUrgent, 0);

    val customNameField: String
        get() = when (this) {
            None -> "none_quadrant_custom_name"
            Urgent -> "urgent_quadrant_custom_name"
            Important -> "important_quadrant_custom_name"
            Both -> "important_and_urgent_quadrant_custom_name"
        }

    /**
     * Reads this level's field from the project; a null project or text that is empty after
     * trimming gives null.
     */
    fun customName(project: LocalEntity?): String? = project
        ?.text(customNameField)
        ?.trim()
        ?.takeIf(String::isNotEmpty)

    /**
     * With customizing off the custom name is ignored; with it on, a missing custom name falls
     * back to the built-in title.
     */
    fun displayName(project: LocalEntity?, canCustomize: Boolean): String = if (canCustomize) {
        customName(project) ?: title
    } else {
        title
    }

    /**
     * None uses the ink color for its text instead of its own priority color.
     */
    val textColor: Color
        get() = if (this == None) IPlanColors.ink else color

    /**
     * None maps to Normal; the others map by the same name.
     */
    val executionCheckboxTint: Color
        get() = when (this) {
            None -> TaskItemPriority.Normal
            Urgent -> TaskItemPriority.Urgent
            Important -> TaskItemPriority.Important
            Both -> TaskItemPriority.Both
        }.checkboxTint
}
