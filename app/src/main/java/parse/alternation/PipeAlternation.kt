/*
 * Parses a pipe-delimited table block for the intellij-markdown parser and emits header,
 * separator, row and cell nodes into the shared ProductionHolder. The constructor marks the block
 * start and at once records the header line and its cells. The parser then calls doProcessToken at
 * each following line start. The first call takes the whole separator line, and later calls turn
 * each line into a row until a line has no pipe or yields no segments. At that point the block
 * closes with DONE and is typed TABLE, while splitSegments does the per-line cutting.
 */
package parse.alternation

import org.intellij.markdown.IElementType
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.flavours.gfm.table.GitHubTableMarkerBlock
import org.intellij.markdown.parser.LookaheadText
import org.intellij.markdown.parser.ProductionHolder
import org.intellij.markdown.parser.constraints.MarkdownConstraints
import org.intellij.markdown.parser.constraints.eatItselfFromString
import org.intellij.markdown.parser.constraints.getCharsEaten
import org.intellij.markdown.parser.markerblocks.MarkerBlock
import org.intellij.markdown.parser.markerblocks.MarkerBlockImpl
import org.intellij.markdown.parser.sequentialparsers.SequentialParser

class PipeAlternation(
    pos: LookaheadText.Position,
    constraints: MarkdownConstraints,
    private val productionHolder: ProductionHolder,
    private val maxSegments: Int
) :
    MarkerBlockImpl(
        constraints,
        productionHolder.mark()
    ) {

    override fun allowsSubBlocks(): Boolean = false

    override fun calcNextInterestingOffset(pos: LookaheadText.Position): Int = pos.nextLineOrEofOffset

    override fun getDefaultAction(): MarkerBlock.ClosingAction = MarkerBlock.ClosingAction.DONE

    /**
     * Counts doProcessToken calls; only the value 1 is special, marking the separator line right
     * after the header.
     */
    private var callCount = 0

    override fun doProcessToken(
        pos: LookaheadText.Position,
        currentConstraints: MarkdownConstraints
    ): MarkerBlock.ProcessingResult {
        callCount++

        // The first line after the header is taken whole as a separator line
        if (callCount == 1) {
            // The range starts at pos.offset + 1 because a line-start position sits on the
            // preceding newline.
            productionHolder.addProduction(
                listOf(
                    SequentialParser.Node(
                        IntRange(pos.offset + 1, pos.nextLineOrEofOffset),
                        GFMTokenTypes.TABLE_SEPARATOR
                    )
                )
            )
            // CANCEL closes nothing, so the block stays open and the next line start comes back
            // here.
            return MarkerBlock.ProcessingResult.CANCEL
        }

        // Returning DEFAULT applies getDefaultAction, which is DONE, so the table ends before this
        // line.
        if (!pos.currentLine.contains('|')) {
            return MarkerBlock.ProcessingResult.DEFAULT
        }
        val segments = splitSegments(pos)
        if (segments.isEmpty()) {
            return MarkerBlock.ProcessingResult.DEFAULT
        }
        // A row spans from its first to its last segment
        productionHolder.addProduction(
            listOf(
                SequentialParser.Node(
                    IntRange(segments.first().range.first, segments.last().range.last),
                    GFMElementTypes.ROW
                )
            ) + segments
        )
        return MarkerBlock.ProcessingResult.CANCEL
    }

    override fun getDefaultNodeType(): IElementType = GFMElementTypes.TABLE

    override fun isInterestingOffset(pos: LookaheadText.Position): Boolean =
        pos.offsetInCurrentLine == -1

    init {
        productionHolder.addProduction(
            listOf(
                SequentialParser.Node(
                    IntRange(pos.offset, pos.nextLineOrEofOffset),
                    GFMElementTypes.HEADER
                )
            )
        )
        productionHolder.addProduction(splitSegments(pos))
    }

    /**
     * Returns a cell node for each kept part and a TABLE_SEPARATOR node for each pipe between
     * parts, in document offsets. For example, with maxSegments 2 and parts "a", "b", "c" on a
     * line starting at offset 0, it emits cell 0..1, separator 1..2, cell 2..3 and separator 3..4.
     * Then the rest, 4 to the line end, becomes one separator and the loop stops.
     */
    fun splitSegments(pos: LookaheadText.Position): ArrayList<SequentialParser.Node> {
        val segments = ArrayList<SequentialParser.Node>()
        var offset = pos.offset
        val line = pos.currentLine
        // At the start of a line, skip past the constraint prefix
        if (pos.offsetInCurrentLine == -1) {
            // Step over the newline and over the container prefix, which eatItselfFromString
            // strips from the text split below.
            offset += constraints.getCharsEaten(line) + 1
        }
        // Split by |
        val tParts = GitHubTableMarkerBlock.splitByPipes(constraints.eatItselfFromString(line))

        var emitted = 0
        for (i in tParts.indices) {
            val t = tParts[i]
            // Blank parts only count as segments between two pipes
            if (!t.isBlank() || 1 <= i && i <= tParts.lastIndex - 1) {
                segments.add(
                    SequentialParser.Node(
                        IntRange(offset, t.length + offset),
                        GFMTokenTypes.CELL
                    )
                )
                emitted++
            }
            val end = t.length + offset
            if (i < tParts.lastIndex) {
                segments.add(
                    SequentialParser.Node(
                        IntRange(end, end + 1),
                        GFMTokenTypes.TABLE_SEPARATOR
                    )
                )
            }
            offset = end + 1 // step past |
            // Only cells count toward maxSegments; separators do not.
            if (emitted < maxSegments) {
                continue
            }

            // Past max: the rest of the line becomes one separator segment
            if (offset < pos.nextLineOrEofOffset) {
                segments.add(
                    SequentialParser.Node(
                        IntRange(offset, pos.nextLineOrEofOffset),
                        GFMTokenTypes.TABLE_SEPARATOR
                    )
                )
            }
            break
        }

        return segments
    }

}
