/*
 * Resolves left and right text alignments by looking up enum constant names, falling back to the
 * normal alignment when a name is absent.
 */
package app.text

import android.text.Layout

object TextAlignments {
    val leftAlignment: Layout.Alignment =
        Layout.Alignment.values().firstOrNull {
            it.name == "ALIGN_LEFT"
        } ?: Layout.Alignment.ALIGN_NORMAL

    val rightAlignment: Layout.Alignment =
        Layout.Alignment.values().firstOrNull {
            it.name == "ALIGN_RIGHT"
        } ?: Layout.Alignment.ALIGN_NORMAL
}
