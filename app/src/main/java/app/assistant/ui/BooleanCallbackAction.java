package app.assistant.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Calls callback with the message id and TRUE for kind 0, or FALSE for any other kind. The id is
 * read each time the action runs.
 */
public final class BooleanCallbackAction implements Function0 {
    public final int kind;
    public final Function2 callback;
    public final ChatMessage message;

    public BooleanCallbackAction(Function2 function2, ChatMessage chatMessage, int i) {
        this.kind = i;
        this.callback = function2;
        this.message = chatMessage;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        ChatMessage chatMessage = this.message;
        Function2 function2 = this.callback;
        switch (i) {
            case 0:
                String id = chatMessage.id;
                Boolean bool = Boolean.TRUE;
                function2.invoke(id, bool);
                return unit;
            default:
                String id2 = chatMessage.id;
                Boolean bool2 = Boolean.FALSE;
                function2.invoke(id2, bool2);
                return unit;
        }
    }
}
