/*
 * Provides one composable lambda that takes a progress label string and draws it as text, using
 * the list's sub-text colour and group font size. Its output depends only on that argument, so it
 * first records whether the string changed and only then decides whether to skip. It lives in a
 * static field created once through composableLambdaInstance and is returned by the getter.
 */
package com.calbevex.iplan.feature.todo;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/** Shared composable lambdas of TaskListProgress that capture no state. */
public final class ComposableSingletons$TaskListProgressKt {
    public static final ComposableSingletons$TaskListProgressKt INSTANCE = new ComposableSingletons$TaskListProgressKt();
    private static Function3<String, Composer, Integer, Unit> _lambda$_1948664201 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1948664201,
            false,
            (Function3<String, Composer, Integer, Unit>) ComposableSingletons$TaskListProgressKt::lambda__1948664201$lambda$0);

    // Renders the given progress label in the group text style.
    static final Unit lambda__1948664201$lambda$0(String it, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)54@3057L79:TaskListProgress.kt#ka03e8");
        // When the caller's flags say nothing about it (bits 2 and 4 both clear), the composer is
        // asked whether the string differs from the last composition. It sets 4 for changed and 2
        // for unchanged.
        if ((changed & 6) == 0) {
            changed |= composer.changed(it) ? 4 : 2;
        }
        // With changed = 16 and an unchanged label the flags become 18, and 18 & 0x13 is 18, so
        // the first test fails and shouldExecute decides. A changed label gives 20, and 20 & 0x13
        // is 16, so the text is redrawn.
        if (composer.shouldExecute((changed & 0x13) != 18, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1948664201, changed, -1,
                        "com.calbevex.iplan.feature.todo.ComposableSingletons$TaskListProgressKt.lambda$-1948664201.<anonymous> (TaskListProgress.kt:54)");
            }
            long groupSize = TodoListMetrics.INSTANCE.getGroupSize_XSAIIZE();
            // changed & 0xe passes the flag bits recorded for it on to Text as the flags of its
            // first argument.
            TextKt.Text_Nvy7gAk(it, null, TodoListMetrics.INSTANCE.getTextSub_0d7_KjU(), null, groupSize, null,
                    null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, changed & 0xe, 0, 262122);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function3<String, Composer, Integer, Unit> getLambda$_1948664201$app() {
        return _lambda$_1948664201;
    }
}
