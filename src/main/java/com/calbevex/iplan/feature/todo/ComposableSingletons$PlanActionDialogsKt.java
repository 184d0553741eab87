/*
 * Holds two composable lambdas for the plan action dialogs: a title text and a confirm-button
 * label, both fixed strings that use no outside values. Each lambda is wrapped once by
 * composableLambdaInstance in a static field under its own integer key and returned by a getter,
 * so repeated compositions reuse one object. The title lambda takes only the composer and flags.
 * The label lambda also receives the RowScope of a TextButton.
 */
package com.calbevex.iplan.feature.todo;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/** Shared composable lambdas of PlanActionDialogs that capture no state. */
public final class ComposableSingletons$PlanActionDialogsKt {
    public static final ComposableSingletons$PlanActionDialogsKt INSTANCE = new ComposableSingletons$PlanActionDialogsKt();
    private static Function3<RowScope, Composer, Integer, Unit> _lambda$_1781637542 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1781637542,
            false,
            (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$PlanActionDialogsKt::lambda__1781637542$lambda$0);
    /**
     * Takes no receiver scope, only the composer and flags, unlike the button label above.
     */
    private static Function2<Composer, Integer, Unit> lambda$1241254689 = (Function2) ComposableLambdaKt.composableLambdaInstance(1241254689,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$PlanActionDialogsKt::lambda_1241254689$lambda$0);

    // Title of the "plan deleted" dialog.
    static final Unit lambda_1241254689$lambda$0(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C45@2377L13:PlanActionDialogs.kt#ka03e8");
        // With no receiver the mask is 3 and the skip value is 2. With changed = 2, (2 & 3) == 2,
        // so the choice passes to shouldExecute with bit 1. With changed = 0 the body runs.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1241254689, changed, -1,
                        "com.calbevex.iplan.feature.todo.ComposableSingletons$PlanActionDialogsKt.lambda$1241254689.<anonymous> (PlanActionDialogs.kt:45)");
            }
            // Only the text is given; colour, size and the other options are left at 0L or null,
            // so Text falls back to its defaults and the current text style.
            TextKt.Text_Nvy7gAk("计划已删除", null, 0L, null, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Label of the dialog's confirm button.
    static final Unit lambda__1781637542$lambda$0(RowScope $this$TextButton, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C45@2437L11:PlanActionDialogs.kt#ka03e8");
        // Unlike the title lambda, this test masks with 0x11 and compares with 16. With changed =
        // 17, 17 & 0x11 is 17, so the label is drawn.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1781637542, changed, -1,
                        "com.calbevex.iplan.feature.todo.ComposableSingletons$PlanActionDialogsKt.lambda$-1781637542.<anonymous> (PlanActionDialogs.kt:45)");
            }
            TextKt.Text_Nvy7gAk("知道了", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Both getters return the shared static instances; each field and getter name carries the same
     * integer that was given to composableLambdaInstance as the key.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1781637542$app() {
        return _lambda$_1781637542;
    }

    public final Function2<Composer, Integer, Unit> getLambda$1241254689$app() {
        return lambda$1241254689;
    }
}
