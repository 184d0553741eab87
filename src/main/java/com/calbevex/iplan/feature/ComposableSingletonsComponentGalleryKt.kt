/*
 * Holds the content lambdas for a component gallery as properties of one object, so each lambda is
 * built once and then reused. The lambdas nest. Each LazyItemScope lambda calls ComponentSample
 * with a title, a description string and a preview lambda, and that preview may pass a scoped
 * lambda on to a component such as PaperBackground or IPlanCard. Properties are initialized in
 * declaration order, and each one refers only to properties declared above it; a property read
 * before its initializer runs would still be null. The RowScope, ColumnScope and plain lambdas
 * supply fixed text for slots.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calbevex.iplan.ui.components.AppColorSelectionContentView
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanIcon
import com.calbevex.iplan.ui.components.BottomSheetContainerSample
import com.calbevex.iplan.ui.components.DailyBarChart
import com.calbevex.iplan.ui.components.HabitGoalCard
import com.calbevex.iplan.ui.components.ItemDivider
import com.calbevex.iplan.ui.components.PaperBackground
import com.calbevex.iplan.ui.components.SectionTitle
import com.calbevex.iplan.ui.components.EmptyState
import com.calbevex.iplan.ui.components.InlineNotice
import com.calbevex.iplan.ui.components.IPlanCard
import com.calbevex.iplan.ui.components.TaskProgress

// By using the singleton instance, we cache the same lambda across different recompositions.
object `ComposableSingletons$ComponentGalleryKt` {

    /**
     * The BoxScope receiver is what makes Modifier.align available, so the text is centered inside
     * whatever box PaperBackground gives this lambda.
     */
    internal val `lambda$1752796874`: @Composable BoxScope.() -> Unit = {
        Text(
            "\u628a\u751f\u6d3b\u5199\u5728\u7eb8\u4e0a",
            Modifier.align(Alignment.Center),
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Fixes the preview to the full width and 90dp of height, and hands over the centered-text
     * lambda above as its content.
     */
    internal val `lambda$70511041`: @Composable () -> Unit = {
        PaperBackground(Modifier.fillMaxWidth().height(90.dp), `lambda$1752796874`)
    }

    /**
     * The LazyItemScope receiver lets this lambda serve as the content of one lazy-list item, with
     * the preview lambda passed as the last argument.
     */
    internal val `lambda$_1596463705`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample("PaperBackground", "\u7eb8\u9762\u4e0e\u70b9\u9635\u80cc\u666f", `lambda$70511041`)
    }

    /**
     * The 12dp spacing applies only between icon rows, not above the first row or below the last.
     */
    internal val `lambda$_158278910`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Icons are laid out in rows of seven
            for (row in AppIcon.entries.chunked(7)) {
                // SpaceBetween pins the first and last icon of each row to the edges. A shorter
                // final row, for example 6 icons when there are 20 entries, therefore gets wider
                // gaps than the full rows of seven.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    for (icon in row) {
                        // Icons follow the enum's declaration order, and each constant's name is
                        // passed as the second argument, so adding an enum entry adds it to this
                        // grid with no change here.
                        IPlanIcon(icon, icon.name, Modifier.size(30.dp))
                    }
                }
            }
        }
    }

    internal val `lambda$_1825253656`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample(
            "AppIcon / IPlanIcon",
            "iOS \u81ea\u6709\u56fe\u6807\u4e0e\u529f\u80fd\u56fe\u6807",
            `lambda$_158278910`
        )
    }

    /**
     * Takes no arguments and keeps none of its own state here, so any state the sample needs lives
     * inside BottomSheetContainerSample.
     */
    internal val `lambda$_387068861`: @Composable () -> Unit = {
        BottomSheetContainerSample()
    }

    internal val `lambda$_2054043607`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample(
            "BottomSheetContainerView",
            "\u4efb\u610f\u5185\u5bb9\u5165\u6808 \u00b7 \u6807\u9898\u4e0e\u8fd4\u56de \u00b7 \u81ea\u52a8\u4f38\u7f29 \u00b7 \u56fa\u5b9a\u9ad8\u5ea6\u5217\u8868",
            `lambda$_387068861`
        )
    }

    /**
     * The RowScope receiver fits row-scoped content slots, such as Material 3 Button content, and
     * the text is fixed.
     */
    internal val `lambda$991149479`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u5e95\u90e8\u64cd\u4f5c\u5217\u8868")
    }

    internal val `lambda$762359528`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u5220\u9664\u8ba1\u5212\u793a\u4f8b")
    }

    internal val `lambda$533569577`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u8ba1\u5212\u9009\u62e9\u793a\u4f8b")
    }

    /**
     * The 20dp padding sits on the text itself, so it sets the inset between the card's edge and
     * its content.
     */
    internal val `lambda$_2144025598`: @Composable ColumnScope.() -> Unit = {
        Text("\u4e00\u5f20\u5b89\u9759\u7684\u5361\u7247", Modifier.padding(20.dp))
    }

    /**
     * The content is passed by name because the modifier is the only other argument supplied
     * positionally.
     */
    internal val `lambda$_1302228665`: @Composable () -> Unit = {
        IPlanCard(Modifier.fillMaxWidth(), content = `lambda$_2144025598`)
    }

    internal val `lambda$1325763885`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample(
            "IPlanCard",
            "\u7edf\u4e00\u767d\u8272\u5e95\u677f\u3001\u5706\u89d2\u4e0e\u7ec6\u8fb9\u6846",
            `lambda$_1302228665`
        )
    }

    internal val `lambda$1417998544`: @Composable RowScope.() -> Unit = {
        Text("\u6267\u884c")
    }

    /**
     * No spacing is given, so the divider sits directly under the title.
     */
    internal val `lambda$_1220307305`: @Composable () -> Unit = {
        Column {
            SectionTitle("\u8fd9\u4e00\u7ae0", "\u4e00\u70b9\u70b9\u6574\u7406")
            ItemDivider()
        }
    }

    internal val `lambda$_1356916879`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample(
            "SectionTitle / ItemDivider",
            "\u5206\u533a\u6807\u9898\u3001\u526f\u6807\u9898\u4e0e\u5361\u7247\u5206\u9694\u7ebf",
            `lambda$_1220307305`
        )
    }

    internal val `lambda$1123519509`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u53f3\u4fa7\u8ba1\u5212\u672c\u4fa7\u680f")
    }

    /**
     * Both values are fixed literals, so the preview always shows the same state.
     */
    internal val `lambda$2107458414`: @Composable () -> Unit = {
        TaskProgress(3, 5)
    }

    internal val `lambda$1970848840`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample("TaskProgress", "\u6b21\u6570\u4e0e\u8fdb\u5ea6\u6761", `lambda$2107458414`)
    }

    internal val `lambda$1810767688`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88\u591a\u9009\u793a\u4f8b")
    }

    internal val `lambda$_530051921`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u5c45\u4e2d\u8f93\u5165\u6846")
    }

    internal val `lambda$_758841872`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u957f\u6587\u672c\u7f16\u8f91\u9875")
    }

    /**
     * The float 0.6666667f is two thirds written as a literal; it is not computed from the two
     * strings beside it.
     */
    internal val `lambda$505928757`: @Composable () -> Unit = {
        HabitGoalCard("\u6bcf\u5468\u9605\u8bfb 3 \u6b21", "\u672c\u5468 2 / 3", 0.6666667f)
    }

    internal val `lambda$369319183`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample("HabitGoalCard", "\u76ee\u6807\u89c4\u5219\u4e0e\u6d3e\u751f\u8fdb\u5ea6", `lambda$505928757`)
    }

    /**
     * rememberSaveable keeps the chosen int across recompositions and restores it through saved
     * instance state. mutableIntStateOf holds it as a primitive int without boxing.
     */
    internal val `lambda$48348855`: @Composable () -> Unit = {
        var color by rememberSaveable { mutableIntStateOf(4436548) }
        AppColorSelectionContentView(color) { color = it }
    }

    internal val `lambda$_88260719`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample(
            "AppColorSelectionContentView",
            "\u9884\u8bbe \u00b7 OKLCH \u00b7 \u4efb\u610f\u989c\u8272",
            `lambda$48348855`
        )
    }

    /**
     * Exactly seven sample values are passed, in order, alongside the CalendarLabels.weekdays
     * list.
     */
    internal val `lambda$_2062802477`: @Composable () -> Unit = {
        DailyBarChart(listOf(15f, 30f, 20f, 45f, 25f, 60f, 35f), CalendarLabels.weekdays)
    }

    internal val `lambda$2095555245`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample("DailyBarChart", "\u4e03\u65e5\u7edf\u8ba1\u7ed8\u56fe\u5bb9\u5668", `lambda$_2062802477`)
    }

    internal val `lambda$281024337`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u5e95\u90e8\u64cd\u4f5c\u9762\u677f")
    }

    internal val `lambda$1170483160`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u83dc\u5355")
    }

    internal val `lambda$_176555565`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u5f39\u5c42")
    }

    internal val `lambda$_1143757142`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u65e5\u671f\u4e0e\u8303\u56f4\u9009\u62e9")
    }

    /**
     * Stacks three status components with 12dp between each.
     */
    internal val `lambda$121013487`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            EmptyState(
                "\u8fd8\u6ca1\u6709\u5185\u5bb9",
                "\u4e0b\u4e00\u7b14\uff0c\u53ef\u4ee5\u4ece\u8fd9\u91cc\u5f00\u59cb"
            )
            InlineNotice("\u5f53\u524d\u4e3a\u7ec4\u4ef6\u6f14\u793a\u72b6\u6001")
            // No progress value is passed, so the Material 3 indicator spins indefinitely, drawn
            // at 24dp with a 2dp stroke.
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
    }

    internal val `lambda$_15596087`: @Composable LazyItemScope.() -> Unit = {
        ComponentSample(
            "EmptyState / InlineNotice / CircularProgressIndicator",
            "\u7a7a\u6001\u3001\u72b6\u6001\u4e0e\u52a0\u8f7d",
            `lambda$121013487`
        )
    }

    /**
     * The RowScope text lambdas from here to the end can fill button content slots, such as those
     * of a confirmation dialog.
     */
    internal val `lambda$_1830126995`: @Composable RowScope.() -> Unit = {
        Text("\u6253\u5f00\u786e\u8ba4\u5bf9\u8bdd\u6846")
    }

    internal val `lambda$_189510082`: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4")
    }

    internal val `lambda$_1057437444`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * The plain, receiverless signature matches slots typed as a bare composable function, such as
     * a dialog's title or body text.
     */
    internal val `lambda$_789594281`: @Composable () -> Unit = {
        Text("\u5220\u9664\u793a\u4f8b\uff1f")
    }

    internal val `lambda$_1223557962`: @Composable () -> Unit = {
        Text("\u8fd9\u91cc\u53ea\u6f14\u793a\u786e\u8ba4\u4ea4\u4e92\uff0c\u4e0d\u4f1a\u5220\u9664\u4e1a\u52a1\u6570\u636e\u3002")
    }
}
