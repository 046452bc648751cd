/*
 * Zero-argument callback that reports a chat message's id, paired with a fixed Boolean, to a
 * two-argument callback: kind 0 sends true and any other kind sends false.
 */
package app.assistant.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class BooleanCallbackAction implements Function0 {
    public final int kind;
    public final Function2 callback;
    public final ChatMessage message;

    public BooleanCallbackAction(Function2 callback, ChatMessage message, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.message = message;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        ChatMessage message = this.message;
        Function2 callback = this.callback;
        // Only 0 selects true; kinds 1 and 7, for example, both report false for the same message
        // id.
        switch (kind) {
            case 0:
                String id = message.id;
                Boolean bool = Boolean.TRUE;
                callback.invoke(id, bool);
                return unit;
            default:
                String id2 = message.id;
                Boolean bool2 = Boolean.FALSE;
                callback.invoke(id2, bool2);
                return unit;
        }
    }
}
