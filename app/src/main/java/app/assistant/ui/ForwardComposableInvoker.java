/*
 * Re-runs one of two argument-free composables for a recompose scope, passing the composer it
 * receives and flags derived from the stored changed mask.
 */
package app.assistant.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Kind 0 calls PrivacyFilterStatus and any other kind calls TypingIndicator. Here the flags come
 * before the composer, unlike the other invokers.
 */
public final class ForwardComposableInvoker implements Function2 {
    public final int kind;
    public final int changed;

    /**
     * Takes changed before kind. Every kind other than 0 selects the second target, so no kind
     * value is invalid.
     */
    public ForwardComposableInvoker(int changed, int kind) {
        this.kind = kind;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        int kind = this.kind;
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerArg;
        ((Integer) changedArg).intValue();
        switch (kind) {
            case 0:
                // The lowest bit of changed is set before updateChangedFlags, so a stored changed
                // of 0 goes in as 1.
                AssistantScreenKt.PrivacyFilterStatus(composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                AssistantScreenKt.TypingIndicator(composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
