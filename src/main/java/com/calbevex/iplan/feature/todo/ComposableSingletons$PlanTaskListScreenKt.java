/*
 * Provides one composable lambda that fills a PageScaffold column with an empty state made of a
 * fixed title and message. It is created once in a static field through composableLambdaInstance
 * and returned by the getter, so each caller receives the same instance. Because it reads nothing
 * but constants, its output never varies between compositions.
 */
package com.calbevex.iplan.feature.todo;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.calbevex.iplan.ui.components.SurfacesKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/** Shared composable lambdas of PlanTaskListScreen that capture no state. */
public final class ComposableSingletons$PlanTaskListScreenKt {
    public static final ComposableSingletons$PlanTaskListScreenKt INSTANCE = new ComposableSingletons$PlanTaskListScreenKt();
    private static Function3<ColumnScope, Composer, Integer, Unit> _lambda$_1107852862 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1107852862,
            false,
            (Function3<ColumnScope, Composer, Integer, Unit>) ComposableSingletons$PlanTaskListScreenKt::lambda__1107852862$lambda$0);

    // Empty state shown when the plan no longer exists.
    static final Unit lambda__1107852862$lambda$0(ColumnScope $this$PageScaffold, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C22@937L36:PlanTaskListScreen.kt#ka03e8");
        // Only changed = 16 makes (16 & 0x11) equal 16 and fails the first test, leaving the
        // decision to shouldExecute with bit 1. The other three values of those bits, 0, 1 and 17,
        // draw the empty state.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1107852862, changed, -1,
                        "com.calbevex.iplan.feature.todo.ComposableSingletons$PlanTaskListScreenKt.lambda$-1107852862.<anonymous> (PlanTaskListScreen.kt:22)");
            }
            // The title and message are fixed literals, and null is passed for the third
            // parameter; the two trailing integers go to EmptyState as given.
            SurfacesKt.EmptyState("计划已删除",
                    "返回计划列表查看其他内容。", null, composer,
                    54, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function3<ColumnScope, Composer, Integer, Unit> getLambda$_1107852862$app() {
        return _lambda$_1107852862;
    }
}
