package app.assistant.ui;

import app.speech.VoiceState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Restart lambda for VoiceInputPanel. All eight captured values are forwarded in constructor
 * order, followed by composer and flags. There is no kind and no defaults value.
 */
public final class ComposableCall implements Function2 {
    public final String text;
    public final Function1 onTextChange;
    public final Function0 onSubmit;
    public final VoiceState voiceState;
    public final boolean isEnabled;
    public final boolean isBusy;
    public final Function0 onStartVoice;
    public final Function0 onStopVoice;
    public final int changed;

    public ComposableCall(String str, Function1 function1, Function0 function0, VoiceState voiceState, boolean z, boolean z2, Function0 function02, Function0 function03, int i) {
        this.text = str;
        this.onTextChange = function1;
        this.onSubmit = function0;
        this.voiceState = voiceState;
        this.isEnabled = z;
        this.isBusy = z2;
        this.onStartVoice = function02;
        this.onStopVoice = function03;
        this.changed = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        ((Integer) obj2).intValue();
        // The lowest bit of changed is always set before the value goes to r0.d_2.M. The unboxed
        // second argument is never used.
        int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        VoiceState voiceState = this.voiceState;
        boolean z = this.isEnabled;
        boolean z2 = this.isBusy;
        Function0 function0 = this.onStartVoice;
        Function0 function02 = this.onStopVoice;
        AssistantScreenKt.VoiceInputPanel(this.text, this.onTextChange, this.onSubmit, voiceState, z, z2, function0, function02, composer, flags);
        return Unit.INSTANCE;
    }
}
