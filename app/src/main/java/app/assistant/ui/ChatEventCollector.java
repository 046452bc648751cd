/*
 * Flow collector whose kind decides how each emitted value drives the assistant view model: kind 0
 * takes speech transcripts, kind 1 takes shared or captured content, and any other kind takes
 * configuration checks. Each branch casts value to its own type, so a collector must only be
 * attached to a flow of the matching type. Suspending view-model calls receive the caller's
 * continuation. The branch returns the suspension marker when such a call suspends, or Unit once
 * it finishes, as emit requires.
 */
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

public final class ChatEventCollector implements FlowCollector {
    public final int kind;
    public final AssistantViewModel viewModel;

    public ChatEventCollector(AssistantViewModel viewModel, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    public final Object emit(Object value, Continuation continuation) {
        Object spoken;
        Unit unit;
        Object sent;
        Object handled;
        switch (this.kind) {
            case 0:
                TranscriptResult transcriptResult = (TranscriptResult) value;
                // isBlank counts whitespace-only text as blank, so a transcript of only spaces
                // goes to onBlankTranscript and is never spoken.
                boolean hasTranscript = !StringsKt.isBlank(transcriptResult.transcript);
                if (hasTranscript) {
                    spoken = viewModel.speakResponse(transcriptResult.transcript, transcriptResult.language, continuation);
                    if (spoken != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        spoken = Unit.INSTANCE;
                    }
                } else {
                    viewModel.getVoiceManager().onBlankTranscript();
                    spoken = Unit.INSTANCE;
                }
                return spoken;
            case 1:
                ShareItem shareItem = (ShareItem) value;
                boolean isPhoto = shareItem instanceof CapturedPhoto;
                if (isPhoto) {
                    // A captured photo goes straight to sendPhoto and does not suspend, unlike the
                    // image and PDF branches.
                    viewModel.sendPhoto(((CapturedPhoto) shareItem).getFile(), "");
                    unit = Unit.INSTANCE;
                } else if (shareItem instanceof SharedImage) {
                    handled = viewModel.handleSharedUri(((SharedImage) shareItem).getUri(), continuation);
                    if (handled == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        return handled;
                    }
                    unit = Unit.INSTANCE;
                } else if (shareItem instanceof SharedPdf) {
                    handled = viewModel.handleSharedUri(((SharedPdf) shareItem).getUri(), continuation);
                    if (handled == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        return handled;
                    }
                    unit = Unit.INSTANCE;
                } else {
                    // SharedText is the last accepted subtype; any other ShareItem throws
                    // NoWhenBranchMatchedException.
                    if (!(shareItem instanceof SharedText)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    viewModel.submitMessage(((SharedText) shareItem).getText());
                    unit = Unit.INSTANCE;
                }
                return unit;
            default:
                ConfigCheckItem check = (ConfigCheckItem) value;
                Unit unit2 = Unit.INSTANCE;
                // A null check sends nothing and returns Unit.
                if (check != null) {
                    // The pending check is cleared before the prompt is built and sent, so it is
                    // cleared even if sendMessage suspends or throws.
                    viewModel.getConfigCheckRepository().mutableState.setValue(null);
                    StringBuilder sb = new StringBuilder("[CONFIG CHECK] Check: ");
                    sb.append(check.getName());
                    sb.append(" | Category: ");
                    sb.append(check.getCategory());
                    sb.append(" | Severity: ");
                    sb.append(check.getSeverity());
                    sb.append("\nInstructions: ");
                    sb.append(check.getCheckInstructions());
                    sb.append("\nIf this check fails, offer: ");
                    sb.append(check.getRemediationHint());
                    // For a check named Storage, the prompt begins "[CONFIG CHECK] Check: Storage
                    // | Category: " and continues with the category and severity, then the
                    // instructions and the remediation hint on two further lines.
                    String prompt = sb.toString();
                    sent = viewModel.sendMessage(prompt, continuation);
                    if (sent != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        sent = unit2;
                    }
                } else {
                    sent = unit2;
                }
                return sent;
        }
    }
}
