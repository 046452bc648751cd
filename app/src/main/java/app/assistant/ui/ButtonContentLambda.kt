/*
 * Renders the inner content of four button or list slots, chosen by the integer given at
 * construction: a call to AssistantScreenKt.ThinkingIndicator, an undo icon with an "UNDO" label,
 * a cancel icon with a "Cancel" label, and a check icon with a "Confirm" label. Each branch casts
 * its three untyped arguments to a scope, a composer and an Int change mask. It then either calls
 * composer.P() or emits its content, depending on that mask and composer.A(). The undo and check
 * vectors are built on first use and kept in static fields of other classes, so later calls reuse
 * them.
 */
package app.assistant.ui

import A.D0_2
import o0.N0_2
import kotlin.Unit
import kotlin.jvm.functions.Function3
import java.util.ArrayList

/**
 * The arity field picks the branch rather than counting arguments: 0 is the thinking item, 1 is
 * undo, 2 is cancel, and any other value, 3 included, falls to confirm.
 */
class ButtonContentLambda(@JvmField val arity: Int) : Function3<Any?, Any?, Any?, Unit> {
    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?) {
        when (arity) {
            0 -> {
                val scope = scopeArg as b0.b_2
                val composer = composerArg as r0.p_2
                // changed and 0x11 keeps bits 0 and 4, and only a result of exactly 16 leads to
                // the composer.A() test. For example, 16 or 18 give 16, while 17 or 0 skip
                // straight to rendering.
                val changed = (changedArg as Number).toInt()
                // Skip when nothing changed and the composer allows skipping
                if ((changed and 0x11) == 16 && composer.A()) {
                    composer.P()
                } else {
                    AssistantScreenKt.ThinkingIndicator(0, composer)
                }
            }
            1 -> {
                val scope = scopeArg as a0.Z_2
                val composer = composerArg as r0.p_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.A()) {
                    composer.P()
                } else {
                    // Build the icon once and cache it
                    var undoIcon = a.b_2.b_3
                    // The path below runs only while a.b_2.b_3 is null, and whatever that field
                    // then holds is drawn from then on, so edits to this path data do not show
                    // while the field is already set.
                    if (undoIcon == null) {
                        val builder = Q0.d_2("Filled.Undo", false)
                        Q0.C_2.a
                        val fill = K0.P_2(K0.u_2.b)
                        val path = D0_2(3)
                        path.n(12.5f, 8.0f)
                        path.h(-2.65f, 0.0f, -5.05f, 0.99f, -6.9f, 2.6f)
                        path.l(2.0f, 7.0f)
                        path.s(9.0f)
                        path.k(9.0f)
                        path.m(-3.62f, -3.62f)
                        path.h(1.39f, -1.16f, 3.16f, -1.88f, 5.12f, -1.88f)
                        path.h(3.54f, 0.0f, 6.55f, 2.31f, 7.6f, 5.5f)
                        path.m(2.37f, -0.78f)
                        path.g(21.08f, 11.03f, 17.15f, 8.0f, 12.5f, 8.0f)
                        path.e()
                        Q0.d_2.a(builder, path.c, fill)
                        undoIcon = builder.b()
                        // Storing the built vector back is what lets later calls skip the builder.
                        a.b_2.b_3 = undoIcon
                    }
                    // The same color value tints the icon and the "UNDO" text so the two match.
                    val color = K0.u_2.c
                    o0.C_2.b(undoIcon, null, null, color, composer, 3120, 4)
                    a0.e_2.b(androidx.compose.foundation.layout.c_2.j(4), composer)
                    N0_2.b("UNDO", null, color, 0L, null, p1.k_2.y, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                            null, composer, 196998, 0, 131034)
                }
            }
            2 -> {
                val scope = scopeArg as a0.Z_2
                val composer = composerArg as r0.p_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.A()) {
                    composer.P()
                } else {
                    // The cancel and confirm branches differ only in their icon and label: both
                    // use an 8 spacer and size-16 text, while the undo branch uses a 4 spacer and
                    // a shared color.
                    o0.C_2.b(Q4.d_2.u(), null, null, 0L, composer, 48, 12)
                    a0.e_2.b(androidx.compose.foundation.layout.c_2.j(8), composer)
                    N0_2.b("Cancel", null, 0L, w0.p_2.l(16), null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                            null, null, composer, 3078, 0, 131062)
                }
            }
            else -> {
                val scope = scopeArg as a0.Z_2
                val composer = composerArg as r0.p_2
                val changed = (changedArg as Number).toInt()
                if ((changed and 0x11) == 16 && composer.A()) {
                    composer.P()
                } else {
                    var checkIcon = C.j_2.c
                    if (checkIcon == null) {
                        val builder = Q0.d_2("Filled.Check", false)
                        Q0.C_2.a
                        val fill = K0.P_2(K0.u_2.b)
                        // The check vector is built from node objects added to a plain list, not
                        // through the path helper the undo icon uses; 32 is only the list's
                        // starting capacity.
                        val nodes = ArrayList<Any>(32)
                        nodes.add(Q0.l_2(9.0f, 16.17f))
                        nodes.add(Q0.k_2(4.83f, 12.0f))
                        nodes.add(Q0.q_2(-1.42f, 1.41f))
                        nodes.add(Q0.k_2(9.0f, 19.0f))
                        nodes.add(Q0.k_2(21.0f, 7.0f))
                        nodes.add(Q0.q_2(-1.41f, -1.41f))
                        nodes.add(Q0.h_2.b)
                        Q0.d_2.a(builder, nodes, fill)
                        checkIcon = builder.b()
                        // As with the undo icon, the vector is cached in C.j_2.c and only rebuilt
                        // while that field is null.
                        C.j_2.c = checkIcon
                    }
                    o0.C_2.b(checkIcon, null, null, 0L, composer, 48, 12)
                    a0.e_2.b(androidx.compose.foundation.layout.c_2.j(8), composer)
                    N0_2.b("Confirm", null, 0L, w0.p_2.l(16), null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                            null, null, composer, 3078, 0, 131062)
                }
            }
        }
    }


    /**
     * These four shared instances, with arity 0 to 3, are the only ones this file creates, so each
     * slot reuses one stateless object.
     */
    companion object {
        @JvmField
        val ITEM: ButtonContentLambda = ButtonContentLambda(0)
        @JvmField
        val TEXT_BUTTON: ButtonContentLambda = ButtonContentLambda(1)
        @JvmField
        val OUTLINED_BUTTON: ButtonContentLambda = ButtonContentLambda(2)
        @JvmField
        val BUTTON: ButtonContentLambda = ButtonContentLambda(3)
    }
}
