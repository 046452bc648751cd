/*
 * Calls one of several composables again with a composer supplied at recomposition, choosing the
 * target by kind and casting the four stored objects to that target's parameters. The general
 * constructor takes an explicit kind. The two typed constructors fix kind 3 (paragraph) and kind
 * 4, which falls to the default MarkdownText branch, and each places its arguments in the slots
 * that branch reads. Every branch derives its flags the same way and passes defaults through,
 * changing it only for the paragraph.
 */
package app.assistant.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.TextStyle;
import app.erp.tools.ConfirmationRequest;
import com.mikepenz.markdown.compose.elements.MarkdownHeaderKt;
import com.mikepenz.markdown.compose.elements.MarkdownParagraphKt;
import com.mikepenz.markdown.compose.elements.MarkdownTextKt;
import app.speech.VoiceState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import org.intellij.markdown.IElementType;
import org.intellij.markdown.ast.ASTNode;

/**
 * Restart lambda for five composables: kinds 0 to 3, and any other value for MarkdownText. The fields
 * are untyped, so every constructor must place each object where its case casts it. Otherwise the
 * cast throws ClassCastException.
 */
public final class ComposableDelegate implements Function2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int changed;
    /**
     * Bit mask of the target's parameters left at their defaults, forwarded with the call.
     */
    public final int defaults;

    /**
     * Stores arguments in the given order, so a caller choosing kinds 0 to 2 must pass objects
     * matching that branch's casts, for example a VoiceState first for kind 0.
     */
    public ComposableDelegate(Object first, Object second, Object third, Object fourth, int changed, int defaults, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * Always builds kind 3. modifier goes into fourth and style into third, because case 3 reads
     * fourth as Modifier and third as TextStyle.
     */
    public ComposableDelegate(String content, ASTNode node, Modifier modifier, TextStyle style, int changed, int defaults) {
        this.kind = 3;
        this.first = content;
        this.second = node;
        this.fourth = modifier;
        this.third = style;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * Always builds kind 4, which the default branch handles: style goes into second and callback
     * into third, because that branch reads second as TextStyle and third as the Function1 it
     * wraps.
     */
    public ComposableDelegate(AnnotatedString text, Modifier modifier, TextStyle style, Function1 callback, int changed, int defaults) {
        this.kind = 4;
        this.first = text;
        this.fourth = modifier;
        this.second = style;
        this.third = callback;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0:
                {
                    Composer composer = (Composer) composerArg;
                    ((Integer) changedArg).intValue();
                    // Sets the lowest bit of the saved mask before updateChangedFlags. The mask
                    // passed as changedArg is unboxed only as a type check and is otherwise
                    // ignored.
                    int flags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    AssistantScreenKt.MicButton((VoiceState) this.first, (Function0) this.second, (Function0) this.third, (Modifier) this.fourth, composer, flags, this.defaults);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    Composer composer = (Composer) composerArg;
                    ((Integer) changedArg).intValue();
                    int flags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    AssistantScreenKt.ConfirmationBar((ConfirmationRequest) this.first, (Function0) this.second, (Function0) this.third, (Modifier) this.fourth, composer, flags, this.defaults);
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    Composer composer = (Composer) composerArg;
                    ((Integer) changedArg).intValue();
                    int flags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    // Unlike cases 0, 1 and 3, this case casts fourth to IElementType, not to Modifier.
                    MarkdownHeaderKt.MarkdownHeader((String) this.first, (ASTNode) this.second, (TextStyle) this.third, (IElementType) this.fourth, composer, flags, this.defaults);
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    Composer composer = (Composer) composerArg;
                    ((Integer) changedArg).intValue();
                    int flags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    // The fifth argument is passed as null and defaults gains 16, bit 4, so that
                    // parameter is marked as defaulted; a defaults of 2 becomes 18.
                    MarkdownParagraphKt.MarkdownParagraph((String) this.first, (ASTNode) this.second, (Modifier) this.fourth, (TextStyle) this.third, null, composer, flags, this.defaults | 16);
                    return Unit.INSTANCE;
                }
            default:
                {
                    Composer composer = (Composer) composerArg;
                    ((Integer) changedArg).intValue();
                    int flags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    // MarkdownText expects a two-argument callback, so third is adapted by a
                    // lambda that forwards only the first argument and drops the second.
                    MarkdownTextKt.MarkdownText((AnnotatedString) this.first, (Modifier) this.fourth, (TextStyle) this.second, (Function2) (layout, color) -> ((Function1) this.third).invoke(layout), composer, flags, this.defaults);
                    return Unit.INSTANCE;
                }
        }
    }
}
