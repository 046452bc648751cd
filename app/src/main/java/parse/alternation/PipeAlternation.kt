package parse.alternation

import production.ProductionHolder

import element.LayoutOptions

import tokens.SegmentTypes
import tokens.Tokens

import lookahead.ToolCallEngineResultStub

import markdown.Constraints

import block.ParseElement
import block.ParseResult

import segment.Segment

import collection.Collections2

import text.MultipartFactory

/**
 * Builds table segments: the init block records the header, the first match records a separator
 * line, and each later match adds one row.
 */
class PipeAlternation(
    pos: ToolCallEngineResultStub,
    constraints: Constraints,
    private val productionHolder: ProductionHolder,
    private val maxSegments: Int
) :
    ParseElement(
        constraints,
        ProductionHolder(productionHolder)
    ) {

    override fun isNullable(): Boolean = false

    override fun findEnd(pos: ToolCallEngineResultStub): Int = pos.nextLineOffset()

    private var callCount = 0

    override fun match(
        pos: ToolCallEngineResultStub,
        currentConstraints: Constraints
    ): ParseResult {
        // callCount counts match calls on this instance, so only the first call takes the
        // separator branch.
        callCount++

        // The first line after the header is taken whole as a separator line
        if (callCount == 1) {
            productionHolder.add(
                listOf(
                    Segment(
                        IntRange(pos.offset + 1, pos.nextLineOffset()),
                        SegmentTypes.SEPARATOR
                    )
                )
            )
            return ParseResult.CONTINUE
        }

        // A line without a pipe ends the table.
        if (!pos.line.contains('|')) {
            return ParseResult.FINISH
        }
        val segments = splitSegments(pos)
        if (segments.isEmpty()) {
            return ParseResult.FINISH
        }
        // A row spans from its first to its last segment
        productionHolder.add(
            listOf(
                Segment(
                    IntRange(segments.first().range.first, segments.last().range.last),
                    Tokens.ROW
                )
            ) + segments
        )
        return ParseResult.CONTINUE
    }

    override fun getTokenType(): LayoutOptions = Tokens.TABLE

    /**
     * An offsetInLine of -1 means the position is at the start of a line.
     */
    override fun isAtStart(pos: ToolCallEngineResultStub): Boolean =
        pos.offsetInLine == -1

    init {
        productionHolder.add(
            listOf(
                Segment(
                    IntRange(pos.offset, pos.nextLineOffset()),
                    Tokens.HEADER
                )
            )
        )
        productionHolder.add(splitSegments(pos))
    }

    fun splitSegments(pos: ToolCallEngineResultStub): ArrayList<Segment> {
        val segments = ArrayList<Segment>()
        var offset = pos.offset
        val line = pos.line
        // At the start of a line, skip past the constraint prefix
        if (pos.offsetInLine == -1) {
            // The +1 also skips the character after the prefix.
            offset += MultipartFactory.offsetOf(constraints, line) + 1
        }
        // Split by |
        val tParts = Collections2.toArrayList(MultipartFactory.split(constraints, line))

        var emitted = 0
        for (i in tParts.indices) {
            val t = tParts[i]
            // Blank parts only count as segments between two pipes
            if (!t.isBlank() || 1 <= i && i <= tParts.lastIndex - 1) {
                segments.add(
                    Segment(
                        IntRange(offset, t.length + offset),
                        SegmentTypes.CELL
                    )
                )
                emitted++
            }
            val end = t.length + offset
            // No part follows the last one, so it gets no separator.
            if (i < tParts.lastIndex) {
                segments.add(
                    Segment(
                        IntRange(end, end + 1),
                        SegmentTypes.SEPARATOR
                    )
                )
            }
            offset = end + 1 // step past |
            // Once maxSegments cells are emitted, the rest of the line becomes one separator. With
            // maxSegments 2 and cells a|b|c|d, c and d join that tail.
            if (emitted < maxSegments) {
                continue
            }

            // Past max: the rest of the line becomes one separator segment
            if (offset < pos.nextLineOffset()) {
                segments.add(
                    Segment(
                        IntRange(offset, pos.nextLineOffset()),
                        SegmentTypes.SEPARATOR
                    )
                )
            }
            break
        }

        return segments
    }

}
