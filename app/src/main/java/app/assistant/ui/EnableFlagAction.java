/*
 * Click action that copies a chat message's text to the clipboard and then sets a Boolean state
 * flag to true; every kind runs these same steps.
 */
package app.assistant.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class EnableFlagAction implements Function0 {
    public final int kind;
    public final androidx.compose.ui.platform.ClipboardManager clipboard;
    public final ChatMessage message;
    public final androidx.compose.runtime.MutableState flag;

    public EnableFlagAction(androidx.compose.ui.platform.ClipboardManager clipboard, ChatMessage chatMessage, androidx.compose.runtime.MutableState flag, int kind) {
        this.kind = kind;
        this.clipboard = clipboard;
        this.message = chatMessage;
        this.flag = flag;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        androidx.compose.runtime.MutableState flag = this.flag;
        ChatMessage chatMessage = this.message;
        androidx.compose.ui.platform.ClipboardManager clipboard = this.clipboard;
        switch (kind) {
            case 0:
                {
                    // The text is wrapped in an AnnotatedString with an empty span list, so only
                    // the plain characters reach the clipboard and no styling does.
                    androidx.compose.ui.text.AnnotatedString text = new androidx.compose.ui.text.AnnotatedString(chatMessage.text, java.util.Collections.emptyList());
                    clipboard.setText(text);
                    // The flag is set only after setText returns, and it is set to true rather
                    // than toggled, so a second copy leaves it true.
                    flag.setValue(Boolean.TRUE);
                    return unit;
                }
            default:
                {
                    androidx.compose.ui.text.AnnotatedString text = new androidx.compose.ui.text.AnnotatedString(chatMessage.text, java.util.Collections.emptyList());
                    clipboard.setText(text);
                    flag.setValue(Boolean.TRUE);
                    return unit;
                }
        }
    }
}
