/*
 * Emits five small Compose pieces chosen by an integer: a row with a progress indicator, a
 * "Setting up privacy filter…" status and a version label, plus copy, camera, attach and send
 * icons. Each branch casts the composer and checks the low two bits of the change mask. With that
 * result and composer.A(), it either calls composer.P() or emits content. The copy, attach and
 * send vectors are built from path data on first use and cached in static fields of other classes,
 * while the camera icon comes from y.d_2.y(). The row branch builds its layout node inline instead
 * of through a helper call.
 */
package app.assistant.ui

import A.D0_2
import o0.N0_2
import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * The arity field picks the branch: 0 is the privacy row, 1 copy, 2 camera, 3 attach, and any
 * other value falls to send. Every instance takes the same two arguments.
 */
class ScreenContentLambda(@JvmField val arity: Int) : Function2<Any?, Any?, Unit> {
    override fun invoke(composerArg: Any?, changedArg: Any?) {
        // baseModifier is read once before the branch; only branches 0 and 1 use it.
        val baseModifier = D0.l_2.b
        when (arity) {
            0 -> {
                // changedArg and 3 keeps the two lowest bits, and only a result of exactly 2 leads
                // to the composer.A() test. For example, 2 or 6 give 2, while 3 or 0 skip straight
                // to rendering.
                val composer = composerArg as r0.p_2
                // Skip when nothing changed and the composer allows skipping
                if (((changedArg as Number).toInt() and 3) == 2 && composer.A()) {
                    composer.P()
                } else {
                    // The modifier, measurePolicy, localMap and materializedModifier are all
                    // computed before the node is made. The three r0.d_2.H calls below then apply
                    // them to it, each paired with its own b1.j_2 field.
                    val rowModifier = androidx.compose.foundation.layout.a_2.g(androidx.compose.foundation.layout.c_2.a,
                            16, 6)
                    val verticalAlignment = D0.b_2.k
                    val measurePolicy = a0.X_2.a(a0.l_2.e, verticalAlignment, composer, 54)
                    val compositeKeyHash = composer.P
                    val localMap = composer.n()
                    val materializedModifier = D0.a_2.d(rowModifier, composer)
                    val nodeConstructor = b1.j_2.b
                    // When composer.a_3 is not an r0.e_2, the branch calls r0.d_2.v() and throws
                    // NullPointerException, so none of the row is emitted.
                    if (composer.a_3 !is r0.e_2) {
                        r0.d_2.v()
                        throw NullPointerException()
                    }
                    composer.Y()
                    // composer.O chooses between passing nodeConstructor to composer.m and calling
                    // composer.h0(); the constructor is used only in the first case.
                    if (composer.O) {
                        composer.m(nodeConstructor)
                    } else {
                        composer.h0()
                    }
                    r0.d_2.H(measurePolicy, b1.j_2.e, composer)
                    r0.d_2.H(localMap, b1.j_2.d, composer)
                    val setCompositeKeyHash = b1.j_2.f
                    // The key hash taken into compositeKeyHash before the node was made is written
                    // only when composer.O is true or composer.K() no longer equals it.
                    if (composer.O || composer.K() != compositeKeyHash) {
                        A.e_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
                    }
                    r0.d_2.H(materializedModifier, b1.j_2.c, composer)
                    val indicatorModifier = androidx.compose.foundation.layout.c_2.g(baseModifier, 12)
                    // One textColor serves the indicator and the status text, and the version
                    // label below uses it at 0.7 alpha.
                    val textColor = K0.u_2.c
                    o0.X_2.a(indicatorModifier, textColor, 2, 0L, 0, composer, 438, 24)
                    a0.e_2.b(androidx.compose.foundation.layout.c_2.j(8), composer)
                    N0_2.b("Setting up privacy filter\u2026", null, textColor, w0.p_2.l(12), null, p1.k_2.w, null, 0L,
                            null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026)
                    // A spacer made from baseModifier and 1.0f sits between the status text and
                    // the version label.
                    a0.e_2.b(a0.Z_2.a(baseModifier, 1.0f), composer)
                    // The version text is size 11, one step below the size-12 status text, and is
                    // also dimmed.
                    val versionFontSize = w0.p_2.l(11)
                    N0_2.b("v1.0.161", null, K0.u_2.b(textColor, 0.7f), versionFontSize, null, null, null, 0L, null,
                            null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131058)
                    composer.r(true)
                }
            }
            1 -> {
                val composer = composerArg as r0.p_2
                if (((changedArg as Number).toInt() and 3) == 2 && composer.A()) {
                    composer.P()
                } else {
                    // Build the icon once and cache it
                    var copyIcon = Q4.m_2.x
                    // The copy vector is built only while Q4.m_2.x is null and is then stored
                    // there for later calls.
                    if (copyIcon == null) {
                        val builder = Q0.d_2("Filled.ContentCopy", false)
                        Q0.C_2.a
                        val fill = K0.P_2(K0.u_2.b)
                        val path = D0_2(3)
                        path.n(16.0f, 1.0f)
                        path.l(4.0f, 1.0f)
                        path.h(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                        path.s(14.0f)
                        path.k(2.0f)
                        path.l(4.0f, 3.0f)
                        path.k(12.0f)
                        path.l(16.0f, 1.0f)
                        // The copy glyph is three closed sub-paths, each ended by path.e() before
                        // the next path.n call begins a new one.
                        path.e()
                        path.n(19.0f, 5.0f)
                        path.l(8.0f, 5.0f)
                        path.h(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                        path.s(14.0f)
                        path.h(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        path.k(11.0f)
                        path.h(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        path.l(21.0f, 7.0f)
                        path.h(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                        path.e()
                        path.n(19.0f, 21.0f)
                        path.l(8.0f, 21.0f)
                        path.l(8.0f, 7.0f)
                        path.k(11.0f)
                        path.s(14.0f)
                        path.e()
                        Q0.d_2.a(builder, path.c, fill)
                        copyIcon = builder.b()
                        Q4.m_2.x = copyIcon
                    }
                    // This is the only icon in this file with a modifier (size 16 from
                    // baseModifier) and a tint taken from the composer: field z of the value read
                    // via composer.l(o0.n_2.a), at 0.7 alpha.
                    o0.C_2.b(copyIcon, "Copy error details", androidx.compose.foundation.layout.c_2.g(baseModifier, 16),
                            K0.u_2.b((composer.l(o0.n_2.a) as o0.l_2).z, 0.7f), composer, 432, 0)
                }
            }
            2 -> {
                val composer = composerArg as r0.p_2
                if (((changedArg as Number).toInt() and 3) == 2 && composer.A()) {
                    composer.P()
                } else {
                    // The camera icon comes straight from y.d_2.y() on each render; this branch
                    // does not cache it.
                    o0.C_2.b(y.d_2.y(), "Take photo", null, 0L, composer, 48, 12)
                }
            }
            3 -> {
                val composer = composerArg as r0.p_2
                if (((changedArg as Number).toInt() and 3) == 2 && composer.A()) {
                    composer.P()
                } else {
                    var attachIcon = x2.t_2.a_3
                    // The attach vector is built only while x2.t_2.a_3 is null and is then cached
                    // there.
                    if (attachIcon == null) {
                        val builder = Q0.d_2("Filled.AttachFile", false)
                        Q0.C_2.a
                        val fill = K0.P_2(K0.u_2.b)
                        val path = D0_2(3)
                        path.n(16.5f, 6.0f)
                        path.s(11.5f)
                        path.h(0.0f, 2.21f, -1.79f, 4.0f, -4.0f, 4.0f)
                        path.o(-4.0f, -1.79f, -4.0f, -4.0f)
                        path.r(5.0f)
                        path.h(0.0f, -1.38f, 1.12f, -2.5f, 2.5f, -2.5f)
                        path.o(2.5f, 1.12f, 2.5f, 2.5f)
                        path.s(10.5f)
                        path.h(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
                        path.o(-1.0f, -0.45f, -1.0f, -1.0f)
                        path.r(6.0f)
                        path.j(10.0f)
                        path.s(9.5f)
                        path.h(0.0f, 1.38f, 1.12f, 2.5f, 2.5f, 2.5f)
                        path.o(2.5f, -1.12f, 2.5f, -2.5f)
                        path.r(5.0f)
                        path.h(0.0f, -2.21f, -1.79f, -4.0f, -4.0f, -4.0f)
                        // nodes holds path.c, and one node is added to it directly here between
                        // helper calls. That same reference, after the later path calls, is what
                        // Q0.d_2.a receives.
                        val nodes = path.c
                        nodes.add(Q0.m_2(7.0f, 2.79f, 7.0f, 5.0f))
                        path.s(12.5f)
                        path.h(0.0f, 3.04f, 2.46f, 5.5f, 5.5f, 5.5f)
                        path.o(5.5f, -2.46f, 5.5f, -5.5f)
                        path.r(6.0f)
                        path.k(-1.5f)
                        path.e()
                        Q0.d_2.a(builder, nodes, fill)
                        attachIcon = builder.b()
                        x2.t_2.a_3 = attachIcon
                    }
                    o0.C_2.b(attachIcon, "Attach file", null, 0L, composer, 48, 12)
                }
            }
            else -> {
                val composer = composerArg as r0.p_2
                if (((changedArg as Number).toInt() and 3) == 2 && composer.A()) {
                    composer.P()
                } else {
                    // The send vector is cached in Q4.d_2.c, the same class whose u() supplies the
                    // cancel icon in ButtonContentLambda.
                    var sendIcon = Q4.d_2.c
                    if (sendIcon == null) {
                        val builder = Q0.d_2("Filled.Send", false)
                        Q0.C_2.a
                        val fill = K0.P_2(K0.u_2.b)
                        // Like the check icon, the send arrow is built from node objects added to
                        // a list of starting capacity 32.
                        val nodes = ArrayList<Any>(32)
                        nodes.add(Q0.l_2(2.01f, 21.0f))
                        nodes.add(Q0.k_2(23.0f, 12.0f))
                        nodes.add(Q0.k_2(2.01f, 3.0f))
                        nodes.add(Q0.k_2(2.0f, 10.0f))
                        nodes.add(Q0.q_2(15.0f, 2.0f))
                        nodes.add(Q0.q_2(-15.0f, 2.0f))
                        nodes.add(Q0.h_2.b)
                        Q0.d_2.a(builder, nodes, fill)
                        sendIcon = builder.b()
                        Q4.d_2.c = sendIcon
                    }
                    o0.C_2.b(sendIcon, "Send", null, 0L, composer, 48, 12)
                }
            }
        }
    }


    /**
     * These five shared instances, with arity 0 to 4, are the only ones this file creates. A value
     * above 4 would also render the send icon.
     */
    companion object {
        @JvmField
        val PRIVACY_SCREEN: ScreenContentLambda = ScreenContentLambda(0)
        @JvmField
        val COPY_ICON: ScreenContentLambda = ScreenContentLambda(1)
        @JvmField
        val CAMERA_ICON: ScreenContentLambda = ScreenContentLambda(2)
        @JvmField
        val ATTACH_ICON: ScreenContentLambda = ScreenContentLambda(3)
        @JvmField
        val SEND_ICON: ScreenContentLambda = ScreenContentLambda(4)
    }
}
