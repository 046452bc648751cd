/*
 * Gathers small top-level helpers around text rendering and app start-up. The text composable
 * forwards its arguments unchanged to the renderer, with defaults supplied here. Other helpers
 * wrap a new ImageReader, round a float rectangle to whole pixels and turn an integer overflow
 * code into a display name, using an equality helper. A migration helper renames the work database
 * and its companion files into another directory, logging each step.
 */
package app.core

import android.content.Context
import android.media.ImageReader
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntRect
import androidx.work.Logger
import app.content.Callbacks
import app.content.ColorSpec
import app.content.ContentFontFamily
import app.content.ContentParagraphStyle
import app.content.ContentSelection
import app.content.ContentTextStyle
import app.content.Overflow
import app.content.TextRuns
import app.defaults.defaultColorSpec
import app.defaults.defaultContentFontFamily
import app.imaging.ImageReaderWrapper
import app.interaction.ContentInteraction
import app.overflow.defaultOverflow
import app.renderer.ContentRenderer
import app.renderer.defaultContentParagraphStyle
import app.spacing.Spacing
import java.io.File

/**
 * Renders [content]; every other argument falls back to its default when omitted.
 */
@Composable
fun ComposeTextContent(
    content: String,
    style: ContentTextStyle = defaultContentTextStyle(),
    paragraphStyle: ContentParagraphStyle = defaultContentParagraphStyle(),
    modifier: Modifier = androidx.compose.foundation.layout.c_2.b,
    fontFamily: ContentFontFamily = defaultContentFontFamily(),
    color: ColorSpec = defaultColorSpec(),
    spacing: Spacing = Spacing(5),
    textRuns: TextRuns = TextRuns(),
    callbacks: Callbacks = Callbacks(null),
    selection: ContentSelection = ContentSelection(null),
    interaction: ContentInteraction = defaultContentInteraction(),
    overflow: Overflow = defaultOverflow(),
) {
    // Arguments are passed by position, so this order must follow the renderer's parameter order.
    ContentRenderer(
        content,
        style,
        paragraphStyle,
        modifier,
        fontFamily,
        color,
        spacing,
        textRuns,
        callbacks,
        selection,
        interaction,
        overflow,
    )
}

/**
 * The reader is created with the given size, pixel format and the largest number of images that
 * may be acquired at the same time, then handed to the wrapper.
 */
fun createImageReader(width: Int, height: Int, format: Int, maxImages: Int): ImageReaderWrapper {
    val reader = ImageReader.newInstance(width, height, format, maxImages)
    return ImageReaderWrapper(reader)
}

fun intsEqual(value: Int, other: Int): Boolean {
    return value == other
}

/**
 * Moves the work database and its companion files into the no-backup directory.
 */
fun migrateWorkDatabase(context: Context) {
    // Nothing happens when there is no database at the default location, so a call after a
    // completed move does no work.
    val databasePath = context.getDatabasePath("androidx.work.workdb")
    if (databasePath.exists()) {
        Logger.get().debug(x2.o_2.a, "Migrating WorkDatabase to the no-backup directory")
        val defaultDatabasePath = context.getDatabasePath("androidx.work.workdb")
        // The destination keeps the same file name inside the directory returned for this context.
        val noBackupDatabasePath = File(x2.a_2.a.a(context), "androidx.work.workdb")
        // Each suffix in the list is appended to both paths to form a source-to-destination pair,
        // and the main database pair is added last.
        val paths = x2.o_2.b.associate { suffix ->
            File(defaultDatabasePath.path + suffix) to File(noBackupDatabasePath.path + suffix)
        } + (defaultDatabasePath to noBackupDatabasePath)
        // Missing source files are skipped, and a failed rename is only logged, so one failure
        // does not stop the remaining moves.
        for ((source, destination) in paths) {
            if (source.exists()) {
                // A warning is logged before the rename when a file already exists at the
                // destination.
                if (destination.exists()) {
                    Logger.get().warning(x2.o_2.a, "Over-writing contents of $destination")
                }
                val message = if (source.renameTo(destination)) {
                    "Migrated " + source + "to " + destination
                } else {
                    "Renaming $source to $destination failed"
                }
                Logger.get().debug(x2.o_2.a, message)
            }
        }
    }
}

/**
 * Math.round rounds halves upward, so Rect(0.4, 1.5, 10.6, -2.5) becomes IntRect(0, 2, 11, -2).
 */
fun Rect.roundToIntRect(): IntRect {
    return IntRect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom))
}

/**
 * Codes 1, 2 and 3 map to Clip, Ellipsis and Visible, and any other value, such as 0 or 4, maps to
 * Invalid.
 */
fun Int.textOverflowName(): String {
    return if (intsEqual(this, 1)) {
        "Clip"
    } else if (intsEqual(this, 2)) {
        "Ellipsis"
    } else if (intsEqual(this, 3)) {
        "Visible"
    } else {
        "Invalid"
    }
}
