package app.assistant.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Both kinds do the same thing: they copy the message text to the clipboard and set the flag to
 * true. The flag is set only after the clipboard call returns, so an exception there leaves it
 * unchanged.
 */
public final class EnableFlagAction implements Function0 {
    public final int kind;
    public final c1.o0_2 clipboard;
    public final ChatMessage message;
    public final r0.Z_2 flag;

    public EnableFlagAction(c1.o0_2 clipboard, ChatMessage chatMessage, r0.Z_2 flag, int i) {
        this.kind = i;
        this.clipboard = clipboard;
        this.message = chatMessage;
        this.flag = flag;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        r0.Z_2 flag = this.flag;
        ChatMessage chatMessage = this.message;
        c1.o0_2 clipboard = this.clipboard;
        switch (i) {
            case 0:
                {
                    // clipboard must be a c1.g_2 at run time, or the cast below throws.
                    k1.f_2 text = new k1.f_2(chatMessage.text, null, 6);
                    ((c1.g_2) clipboard).a(text);
                    flag.setValue(Boolean.TRUE);
                    return unit;
                }
            default:
                {
                    k1.f_2 text = new k1.f_2(chatMessage.text, null, 6);
                    ((c1.g_2) clipboard).a(text);
                    flag.setValue(Boolean.TRUE);
                    return unit;
                }
        }
    }
}
