/*
 * Holds two composable lambdas for the execution task list, neither of which uses any outside
 * value: a spacer sized by the group gap and the text label of a text button. Each is built once
 * in a static field through composableLambdaInstance under its own integer key and returned by a
 * getter, so callers get the same object every time. Each body checks the changed flags through
 * shouldExecute. It then either draws its content or calls skipToGroupEnd to keep what was drawn
 * before.
 */
package com.calbevex.iplan.feature.todo;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/** Shared composable lambdas of ExecutionTaskList that capture no state. */
public final class ComposableSingletons$ExecutionTaskListKt {
    public static final ComposableSingletons$ExecutionTaskListKt INSTANCE = new ComposableSingletons$ExecutionTaskListKt();
    /**
     * Item content for a lazy list, built once when the class is initialised, so every caller of
     * the getter shares this one instance.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> lambda$286854789 = (Function3) ComposableLambdaKt.composableLambdaInstance(286854789,
            false,
            (Function3<LazyItemScope, Composer, Integer, Unit>) ComposableSingletons$ExecutionTaskListKt::lambda_286854789$lambda$0);
    /**
     * Content slot for a TextButton row, built once like the field above and returned by
     * getLambda$_784183031$app.
     */
    private static Function3<RowScope, Composer, Integer, Unit> _lambda$_784183031 = (Function3) ComposableLambdaKt.composableLambdaInstance(-784183031,
            false,
            (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$ExecutionTaskListKt::lambda__784183031$lambda$0);

    // Gap between list groups.
    static final Unit lambda_286854789$lambda$0(LazyItemScope $this$item, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C195@10074L49:ExecutionTaskList.kt#ka03e8");
        // The body runs unless the flags say nothing changed. With changed = 0, (0 & 0x11) is 0,
        // not 16, so the spacer is drawn. With changed = 16 the first test is false, and
        // shouldExecute decides using bit 1 of changed.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            // The trace start here and the trace end below are guarded by the same check and must
            // stay paired around the body.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(286854789, changed, -1,
                        "com.calbevex.iplan.feature.todo.ComposableSingletons$ExecutionTaskListKt.lambda$286854789.<anonymous> (ExecutionTaskList.kt:195)");
            }
            SpacerKt.Spacer(SizeKt.height_3ABfNKs((Modifier) Modifier.Companion,
                    TodoListMetrics.INSTANCE.getGroupGap_D9Ej5fM()), composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Skipping leaves the spacer composed earlier in place instead of rebuilding it.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Label of the "schedule for today" text button.
    static final Unit lambda__784183031$lambda$0(RowScope $this$TextButton, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C275@14520L90:ExecutionTaskList.kt#ka03e8");
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-784183031, changed, -1,
                        "com.calbevex.iplan.feature.todo.ComposableSingletons$ExecutionTaskListKt.lambda$-784183031.<anonymous> (ExecutionTaskList.kt:275)");
            }
            long groupActionSize = TodoListMetrics.INSTANCE.getGroupActionSize_XSAIIZE();
            TextKt.Text_Nvy7gAk("安排到今天", null, TodoListMetrics.INSTANCE.getTextSub_0d7_KjU(),
                    null, groupActionSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 6, 0, 262122);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the one button-label instance held in the static field instead of building a new
     * lambda on each call.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_784183031$app() {
        return _lambda$_784183031;
    }

    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$286854789$app() {
        return lambda$286854789;
    }
}
