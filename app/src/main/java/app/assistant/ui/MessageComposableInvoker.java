/*
 * Restart lambda that calls MessageItem for kind 0, or AssistantMessage for any other kind, again
 * with the stored message and content and a fresh composer.
 */
package app.assistant.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MessageComposableInvoker implements Function2 {
    public final int kind;
    public final ChatMessage message;
    public final Function2 content;
    public final int changed;

    /**
     * kind is the last constructor argument; message and content go unchanged to whichever
     * composable kind selects.
     */
    public MessageComposableInvoker(ChatMessage message, Function2 content, int changed, int kind) {
        this.kind = kind;
        this.message = message;
        this.content = content;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        ((Integer) obj2).intValue();
        switch (kind) {
            case 0:
                // Both branches set the lowest bit of the saved changed mask before
                // updateChangedFlags; the changedArg value is unboxed but not used.
                AssistantScreenKt.MessageItem(this.message, this.content, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                AssistantScreenKt.AssistantMessage(this.message, this.content, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
