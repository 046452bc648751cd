/*
 * Click action that flips a Boolean held in a Compose MutableState; every kind performs the same
 * flip.
 */
package app.assistant.ui;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ToggleStateAction implements Function0 {
    public final int kind;
    /**
     * Must hold a Boolean for as long as this action can run.
     */
    public final androidx.compose.runtime.MutableState state;

    public ToggleStateAction(androidx.compose.runtime.MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        androidx.compose.runtime.MutableState booleanState = this.state;
        switch (kind) {
            case 0:
                // Reads and then writes the state, so true becomes false and false becomes true.
                // The value must be a non-null Boolean, or unboxing throws before anything is
                // written.
                booleanState.setValue(Boolean.valueOf(!((Boolean) booleanState.getValue()).booleanValue()));
                return unit;
            case 1:
                List list = AssistantScreenKt.suggestions;
                booleanState.setValue(Boolean.valueOf(!((Boolean) booleanState.getValue()).booleanValue()));
                return unit;
            default:
                booleanState.setValue(Boolean.valueOf(!((Boolean) booleanState.getValue()).booleanValue()));
                return unit;
        }
    }
}
