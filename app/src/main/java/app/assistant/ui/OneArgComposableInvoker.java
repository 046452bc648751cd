/*
 * Restart lambda for three single-argument composables: kind 0 is WelcomeContent, 1 is ErrorBubble
 * and any other is StatusIndicator, each called again with the stored argument and a new composer.
 */
package app.assistant.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class OneArgComposableInvoker implements Function2 {
    public final int kind;
    public final Object argument;
    public final int changed;

    /**
     * The argument order differs from the field order: changed, then kind, then the argument. The
     * argument must be a Function1, ChatMessage or ChatState to match kind, or the cast throws
     * ClassCastException.
     */
    public OneArgComposableInvoker(int changed, int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        int kind = this.kind;
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerArg;
        ((Integer) changedArg).intValue();
        switch (kind) {
            case 0:
                AssistantScreenKt.WelcomeContent((Function1) this.argument, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                AssistantScreenKt.ErrorBubble((ChatMessage) this.argument, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                AssistantScreenKt.StatusIndicator((ChatState) this.argument, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
