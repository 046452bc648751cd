/*
 * Restart lambda for VoiceInputPanel: it keeps the panel's eight arguments and the original
 * changed mask, and each invoke calls the panel again with the supplied composer and those same
 * arguments.
 */
package app.assistant.ui;

import app.speech.VoiceState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposableCall implements Function2 {
    public final String text;
    public final Function1 onTextChange;
    public final Function0 onSubmit;
    public final VoiceState voiceState;
    public final boolean isEnabled;
    public final boolean isBusy;
    public final Function0 onStartVoice;
    public final Function0 onStopVoice;
    /**
     * Changed mask from the first call, reused on every repeat call.
     */
    public final int changed;

    public ComposableCall(String text, Function1 onTextChange, Function0 onSubmit, VoiceState voiceState, boolean isEnabled, boolean isBusy, Function0 onStartVoice, Function0 onStopVoice, int changed) {
        this.text = text;
        this.onTextChange = onTextChange;
        this.onSubmit = onSubmit;
        this.voiceState = voiceState;
        this.isEnabled = isEnabled;
        this.isBusy = isBusy;
        this.onStartVoice = onStartVoice;
        this.onStopVoice = onStopVoice;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerArg;
        ((Integer) changedArg).intValue();
        // The lowest bit of the saved mask is set before updateChangedFlags derives the flags for
        // the repeat call. The mask passed as changedArg is unboxed but not used, and a
        // non-Integer there throws ClassCastException.
        int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        VoiceState voiceState = this.voiceState;
        boolean isEnabled = this.isEnabled;
        boolean isBusy = this.isBusy;
        Function0 onStartVoice = this.onStartVoice;
        Function0 onStopVoice = this.onStopVoice;
        AssistantScreenKt.VoiceInputPanel(this.text, this.onTextChange, this.onSubmit, voiceState, isEnabled, isBusy, onStartVoice, onStopVoice, composer, flags);
        return Unit.INSTANCE;
    }
}
