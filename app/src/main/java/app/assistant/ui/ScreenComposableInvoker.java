/*
 * Restart lambda that calls one of three screen-level composables again with a supplied composer,
 * passing on the saved changed mask with its lowest bit set. The general constructor takes kind
 * explicitly, while the typed constructor always yields kind 1.
 */
package app.assistant.ui;

import app.config.EnrollScreenKt;
import app.enroll.EnrollViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * kind 0 is AssistantScreen, 1 is EnrollScreen, and any other is MarkdownText with its default modifier. defaults
 * is forwarded (past that modifier for MarkdownText), and first and second must match each target's casts.
 */
public final class ScreenComposableInvoker implements Function2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int changed;
    /**
     * Defaults mask forwarded unchanged to AssistantScreen and EnrollScreen.
     */
    public final int defaults;

    public ScreenComposableInvoker(Object first, Object second, int changed, int defaults, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * Stores settings in first and onAction in second, the reverse of its parameter order, because
     * case 1 casts first to EnrollViewModel and second to Function0.
     */
    public ScreenComposableInvoker(Function0 onAction, EnrollViewModel settings, int changed, int defaults) {
        this.kind = 1;
        this.second = onAction;
        this.first = settings;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        int kind = this.kind;
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerArg;
        ((Integer) changedArg).intValue();
        switch (kind) {
            case 0:
                AssistantScreenKt.AssistantScreen((AssistantViewModel) this.first, (Function0) this.second, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            case 1:
                // second is passed before first here, matching EnrollScreen's parameter order.
                EnrollScreenKt.EnrollScreen((Function0) this.second, (EnrollViewModel) this.first, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            default:
                // MarkdownText gets null as its second parameter, so defaults is shifted one bit
                // left and bit 1 is set to mark that parameter defaulted: defaults 0 becomes 2,
                // and defaults 1 becomes 3.
                com.mikepenz.markdown.compose.elements.MarkdownTextKt.MarkdownText((String) this.first, null, (androidx.compose.ui.text.TextStyle) this.second, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults << 1 | 2);
                return Unit.INSTANCE;
        }
    }
}
