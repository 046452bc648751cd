package markdown

import org.intellij.markdown.MarkdownParsingException
import org.intellij.markdown.parser.LookaheadText
import org.intellij.markdown.parser.constraints.getCharsEaten
import org.intellij.markdown.parser.markerblocks.providers.HorizontalRuleProvider
import org.intellij.markdown.parser.constraints.MarkdownConstraints
import kotlin.math.min

/**
 * Lightweight stack of markdown block constraints (block quotes and list items).
 *
 * Three parallel arrays describe the chain:
 * - [indents]: cumulative indent of each constraint
 * - [types]: `'>'` for a block quote, the list marker character otherwise
 * - [isExplicit]: explicit flag of each constraint
 */
open class MdConstraints(
    val indents: IntArray,
    override val types: CharArray,
    override val isExplicit: BooleanArray,
    override val charsEaten: Int
) : MarkdownConstraints {

    companion object {
        val EMPTY = MdConstraints(IntArray(0), CharArray(0), BooleanArray(0), 0)
        /**
         * Returns [parent] extended by one constraint [indentDelta] columns deeper than its current indent
         * (the library keeps this step private, in `CommonMarkdownConstraints.Companion.create`).
         */
        private fun appendConstraint(parent: MdConstraints, indentDelta: Int, type: Char, explicit: Boolean, charsEaten: Int): MdConstraints {
            val n = parent.indents.size
            val newIndents = parent.indents.copyOf(n + 1)
            val newTypes = parent.types.copyOf(n + 1)
            val newExplicit = parent.isExplicit.copyOf(n + 1)
            newIndents[n] = parent.currentIndent() + indentDelta
            newTypes[n] = type
            newExplicit[n] = explicit
            return parent.create(newIndents, newTypes, newExplicit, charsEaten)
        }
    }

    /**
     * Returns this chain extended by the list item or block quote that starts at [pos],
     * or null if there is none.
     */
    override fun addModifierIfNeeded(pos: LookaheadText.Position?): MdConstraints? {
        if (pos == null) return null
        var offset = pos.offsetInCurrentLine
        if (offset == -1) return null
        val line = pos.currentLine
        if (HorizontalRuleProvider.isHorizontalRule(line, offset)) return null

        // A tab right before the position counts up to the next tab stop
        var indent = if (offset > 0 && line[offset - 1] == '\t') (4 - currentIndent() % 4) % 4 else 0
        var index = offset
        // At most 3 columns of indent are consumed before the marker.
        while (index < line.length && line[index] == ' ' && indent < 3) {
            indent++
            index++
        }

        val listConstraints = if (index != line.length) {
            // Non-null because index is still inside the line.
            val markerPos = pos.nextPosition(index - offset)!!
            val marker = parseMarker(markerPos)
            if (marker != null) {
                val markerEnd = index + marker.length
                var spaceAfterMarker = 0
                var contentStart = markerEnd
                while (contentStart < line.length) {
                    when (line[contentStart]) {
                        ' ' -> spaceAfterMarker += 1
                        '\t' -> spaceAfterMarker += 4 - spaceAfterMarker % 4
                        else -> break
                    }
                    contentStart++
                }
                // For example, "- foo" at indent 0 gives width 0 + 1 + 1 = 2, with content at
                // "foo".
                if (spaceAfterMarker in 1..4 && contentStart < line.length) {
                    appendConstraint(this, indent + marker.indent + spaceAfterMarker, marker.type, true, contentStart)
                } else if (spaceAfterMarker >= 5 && contentStart < line.length || contentStart == line.length) {
                    // Content is missing or indented too far: the item takes the marker plus one space
                    appendConstraint(this, indent + marker.indent + 1, marker.type, true, min(contentStart, markerEnd + 1))
                } else {
                    // A marker followed directly by text, as in "-foo", starts no list item.
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
        if (listConstraints != null) {
            return listConstraints
        }

        var quoteIndent = 0
        // The block quote check restarts from the original offset, not from the index after the
        // list indent.
        while (offset < line.length && line[offset] == ' ' && quoteIndent < 3) {
            quoteIndent++
            offset++
        }
        if (offset != line.length && line[offset] == '>') {
            var contentStart = offset + 1
            var spaceAfterQuote = 0
            // One space or tab after '>' belongs to the marker, and a tab counts as a single
            // column here.
            if (contentStart >= line.length || line[contentStart] == ' ' || line[contentStart] == '\t') {
                if (contentStart < line.length) {
                    contentStart = offset + 2
                }
                spaceAfterQuote = 1
            }
            // For example, "  > x" gives width 2 + 1 + 1 = 4.
            return appendConstraint(this, quoteIndent + 1 + spaceAfterQuote, '>', true, contentStart)
        }
        return null
    }

    /**
     * Computes the constraints of this chain that the given line continues.
     * The position must not point inside the line (offset -1).
     *
     * - For `>`: the line must repeat the block quote marker.
     * - For list items: the line must be indented by the item's width.
     */
    override fun applyToNextLine(line: LookaheadText.Position?): MdConstraints {
        line ?: return empty()

        // Only positions at line start (offset -1) are accepted; any other offset throws
        // MarkdownParsingException.
        if (line.offsetInCurrentLine != -1)
            throw MarkdownParsingException("given $line")
        val size = indents.size
        var index = 0
        val lineText = line.currentLine

        // Length of the block quote marker at the given offset, or null if there is none
        val blockQuoteMarkerLength: (Int) -> Int? = { start ->
            var offset = start
            while (offset < lineText.length && offset - start < 3 && lineText[offset] == ' ') offset++
            if (offset < lineText.length && lineText[offset] == '>') offset - start + 1 else null
        }

        fun nextConstraints(constraints: MdConstraints): MdConstraints {
            if (index >= size) return constraints
            var lineOffset = constraints.getCharsEaten(lineText)
            var tabColumn = 0
            var column = 0

            // Consumes [width] columns of whitespace; restores the position when they are not there
            fun consumeIndent(width: Int): Boolean {
                val savedColumn = column
                val savedOffset = lineOffset
                while (column < width && lineOffset < lineText.length) {
                    val step = when (lineText[lineOffset]) {
                        ' ' -> 1
                        '\t' -> 4 - tabColumn % 4
                        else -> break
                    }
                    column += step
                    tabColumn += step
                    lineOffset++
                }
                // The end of the line satisfies any indent
                if (lineOffset == lineText.length)
                    column = Int.MAX_VALUE
                if (width > column) {
                    lineOffset = savedOffset
                    column = savedColumn
                    return false
                }
                // Indents are cumulative, so each step consumes only the difference from the
                // previous one. For example, indents [2, 5] consume 2 then 3 columns, and leftover
                // columns carry over.
                column -= width
                return true
            }

            var result = constraints
            var quoteIndent: Int? = null
            if (types[index] == '>') {
                // A missing '>' ends the chain, and returning the same instance stops the loop
                // below.
                quoteIndent = blockQuoteMarkerLength(lineOffset) ?: return constraints
                lineOffset += quoteIndent
                index++
            }
            val start = index
            while (index < size &&
                types[index] != '>' &&
                consumeIndent(indents[index] - (if (index == 0) 0 else indents[index - 1]))) index++

            if (quoteIndent != null)
                // The quote width is the marker length plus 1 when one following column of space
                // is present.
                result = appendConstraint(result, quoteIndent + (if (consumeIndent(1)) 1 else 0), '>', true, lineOffset)
            for (i in start until index)
                // Continued items are marked non-explicit.
                result = appendConstraint(result, indents[i] - (if (i == 0) 0 else indents[i - 1]), types[i], false, lineOffset)
            return result
        }

        var result = empty()
        while (true) {
            val next = nextConstraints(result)
            // A pass that consumes nothing returns the same instance, which ends the loop.
            if (next == result) return result
            result = next
        }
    }

    /**
     * Returns whether any of the first [n] constraints is a list item with an explicit indent.
     */
    override fun containsListMarkers(n: Int): Boolean =
        ((0..<n).any { types[it] != '>' && isExplicit[it] })

    open fun create(indents: IntArray, types: CharArray, isExplicit: BooleanArray, charsEaten: Int): MdConstraints =
        MdConstraints(indents, types, isExplicit, charsEaten)

    /**
     * Extracts markdown list item marker information from the given position.
     */
    open fun parseMarker(pos: LookaheadText.Position): ListMarker? {
        val size = pos.currentLine.length
        val ch = pos.char
        // Bullet markers are one character wide.
        if (ch == '*' || ch == '-' || ch == '+')
            return ListMarker(ch, 1, 1)

        var mid = pos.offsetInCurrentLine
        // An ordered marker is 1 to 9 digits followed by '.' or ')'. For example, "12." has width
        // 3.
        while (mid < size && pos.currentLine[mid] in '0'..'9') mid++
        if (mid <= pos.offsetInCurrentLine || mid - pos.offsetInCurrentLine > 9 || mid >= size ||
            pos.currentLine[mid] != '.' && pos.currentLine[mid] != ')') return null
        mid++
        return ListMarker(pos.currentLine[mid - 1], mid - pos.offsetInCurrentLine, mid - pos.offsetInCurrentLine)
    }

    open fun empty(): MdConstraints = EMPTY

    fun currentIndent(): Int = indents.lastOrNull() ?: 0

    override val indent: Int get() = currentIndent()

    override fun startsWith(other: MarkdownConstraints): Boolean {
        if (other !is MdConstraints) return false
        // The other chain's types must be a prefix of this chain's types. Indents are not
        // compared.
        if (indents.size < other.indents.size) return false
        for (i in other.indents.indices) {
            if (types[i] != other.types[i]) return false
        }
        return true
    }

    override fun toString(): String = "MdConstraints: ${types.concatToString()}(${currentIndent()})"
}

/**
 * A list item marker: its character, its width and the indent it adds. The library's counterpart,
 * `CommonMarkdownConstraints.ListMarkerInfo`, is protected, so this chain carries its own.
 */
data class ListMarker(val type: Char, val length: Int, val indent: Int)
