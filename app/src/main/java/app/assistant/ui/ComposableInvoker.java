package app.assistant.ui;

import app.erp.tools.UndoWindow;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Restart lambda for three composables, chosen by kind: 0 is UndoBanner, 1 is LabeledText, any
 * other is OnboardingScreen. first and second are cast to that target's parameter types, so they must be
 * built to match kind.
 */
public final class ComposableInvoker implements Function2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int changed;

    public ComposableInvoker(Object first, Object second, int changed, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                {
                    // The lowest bit of changed is always set before the value goes to updateChangedFlags.
                    // The unboxed second argument is never used.
                    int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    AssistantScreenKt.UndoBanner((UndoWindow) this.first, (Function0) this.second, composer, flags);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    AssistantScreenKt.LabeledText((String) this.first, (String) this.second, composer, flags);
                    return Unit.INSTANCE;
                }
            default:
                {
                    int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    app.ui.text.OnboardingScreenKt.OnboardingScreen((String) this.first, (Function0) this.second, composer, flags);
                    return Unit.INSTANCE;
                }
        }
    }
}
