package app.assistant.ui;

import app.background.ConfigCheckItem;
import app.capture.ContentChannel.ShareItem;
import app.capture.ContentChannel.ShareItem.CapturedPhoto;
import app.capture.ContentChannel.ShareItem.SharedImage;
import app.capture.ContentChannel.ShareItem.SharedPdf;
import app.capture.ContentChannel.ShareItem.SharedText;
import app.speech.TranscriptResult;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * One collector class serves three flows, chosen by kind: 0 handles speech transcripts, 1 handles
 * shared items, and any other value handles config checks. The emitted object is cast to that
 * flow's type, so a mismatched kind throws ClassCastException.
 */
public final class ConfigEventCollector implements FlowCollector {
    public final int kind;
    public final AssistantViewModel viewModel;

    public ConfigEventCollector(AssistantViewModel chatViewModel, int i) {
        this.kind = i;
        this.viewModel = chatViewModel;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    public final Object emit(Object obj, Continuation continuation) {
        Object obj2;
        Unit unit;
        Object obj3;
        Object obj4;
        switch (this.kind) {
            case 0:
                TranscriptResult transcriptResult = (TranscriptResult) obj;
                boolean z = !StringsKt.isBlank(transcriptResult.transcript);
                AssistantViewModel chatViewModel = this.viewModel;
                // Blank or whitespace-only transcripts are never spoken; the voice manager is
                // notified instead.
                if (z) {
                    obj2 = chatViewModel.speakResponse(transcriptResult.transcript, transcriptResult.language, continuation);
                    // A COROUTINE_SUSPENDED result must be returned unchanged so the caller
                    // resumes later. Any other result is replaced by Unit.
                    if (obj2 != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        obj2 = Unit.INSTANCE;
                    }
                } else {
                    chatViewModel.getVoiceManager().onBlankTranscript();
                    obj2 = Unit.INSTANCE;
                }
                return obj2;
            case 1:
                ShareItem shareItem = (ShareItem) obj;
                boolean z2 = shareItem instanceof CapturedPhoto;
                AssistantViewModel chatViewModel2 = this.viewModel;
                if (z2) {
                    // A captured photo is sent at once with an empty caption and no suspension.
                    chatViewModel2.sendPhoto(((CapturedPhoto) shareItem).getFile(), "");
                    unit = Unit.INSTANCE;
                } else if (shareItem instanceof SharedImage) {
                    // Images and PDFs both go through handleSharedUri. The suspension marker is
                    // passed up untouched.
                    obj4 = chatViewModel2.handleSharedUri(((SharedImage) shareItem).getUri(), continuation);
                    if (obj4 == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        return obj4;
                    }
                    unit = Unit.INSTANCE;
                } else if (shareItem instanceof SharedPdf) {
                    obj4 = chatViewModel2.handleSharedUri(((SharedPdf) shareItem).getUri(), continuation);
                    if (obj4 == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        return obj4;
                    }
                    unit = Unit.INSTANCE;
                } else {
                    // ShareItem must be one of these four types. Any other subtype throws
                    // NoWhenBranchMatchedException.
                    if (!(shareItem instanceof SharedText)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    chatViewModel2.submitMessage(((SharedText) shareItem).getText());
                    unit = Unit.INSTANCE;
                }
                return unit;
            default:
                ConfigCheckItem configCheckItem2 = (ConfigCheckItem) obj;
                Unit unit2 = Unit.INSTANCE;
                // A null item means no check is pending, so nothing is sent.
                if (configCheckItem2 != null) {
                    AssistantViewModel chatViewModel3 = this.viewModel;
                    // The stored check is cleared first, so it is gone even if sendMessage
                    // suspends or throws.
                    chatViewModel3.getConfigCheckRepository().mutableState.setValue(null);
                    // The built message reads like "[CONFIG CHECK] Check: <name> | Category:
                    // <category> | Severity: <severity>", then an Instructions line and an "If
                    // this check fails, offer:" line.
                    StringBuilder sb = new StringBuilder("[CONFIG CHECK] Check: ");
                    sb.append(configCheckItem2.getName());
                    sb.append(" | Category: ");
                    sb.append(configCheckItem2.getCategory());
                    sb.append(" | Severity: ");
                    sb.append(configCheckItem2.getSeverity());
                    sb.append("\nInstructions: ");
                    sb.append(configCheckItem2.getCheckInstructions());
                    sb.append("\nIf this check fails, offer: ");
                    sb.append(configCheckItem2.getRemediationHint());
                    String e = sb.toString();
                    obj3 = chatViewModel3.sendMessage(e, continuation);
                    if (obj3 != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        obj3 = unit2;
                    }
                } else {
                    obj3 = unit2;
                }
                return obj3;
        }
    }
}
