/*
 * Groups tokens of a Markdown token stream into inline element nodes, as one of the sequential
 * parsers of the IntelliJ Markdown library, and the constructor's integer picks the single pass
 * that parse runs. Each pass walks only the indices in rangesToGlue through a RangesListIterator
 * and emits nodes for the spans it matches: code spans, images, inline or reference links, or
 * math. Every index a pass does not consume is collected into runs of consecutive indices, which
 * go to withFurtherProcessing so that later parsers see only the leftover tokens. Passes keep no
 * state between calls, and each call builds a fresh result.
 */
package app.text.glue

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.parser.sequentialparsers.SequentialParser
import org.intellij.markdown.parser.sequentialparsers.TokensCache
import org.intellij.markdown.parser.sequentialparsers.impl.InlineLinkParser
import org.intellij.markdown.parser.sequentialparsers.impl.ReferenceLinkParser

/**
 * Glue passes over a token stream; [kind] selects the pass. Each pass
 * walks the ranges it is given, records the spans it glues together and
 * hands every other index on as a pass-through range.
 *
 * -239 marks an unset pass-through bound.
 */
class GlueRuleSet(private val kind: Int) : SequentialParser {

    /**
     * Any kind outside 0 to 3, including negative values, runs the reference-link pass.
     */
    override fun parse(tokens: TokensCache, rangesToGlue: List<IntRange>): SequentialParser.ParsingResult =
        when (kind) {
            0 -> glueCodeSpans(tokens, rangesToGlue)
            1 -> glueImages(tokens, rangesToGlue)
            2 -> glueInlineLinks(tokens, rangesToGlue)
            3 -> glueMath(tokens, rangesToGlue)
            else -> glueReferenceLinks(tokens, rangesToGlue)
        }

    /**
     * Glues a `BACKTICK`/`ESCAPED_BACKTICKS` token to the next such
     * token of the same depth (an `ESCAPED_BACKTICKS` opener counts two less,
     * an `ESCAPED_BACKTICKS` closer one less). Other indices pass through.
     */
    private fun glueCodeSpans(tokens: TokensCache, rangesToGlue: List<IntRange>): SequentialParser.ParsingResultBuilder {
        val result = SequentialParser.ParsingResultBuilder()
        val passThrough = ArrayList<IntRange>()
        // Skips the initial sentinel start, so an input that has no pass-through tokens adds no
        // range at all.
        fun flushPassThrough(start: Int, end: Int) {
            if (start != -239) passThrough.add(IntRange(start, end))
        }
        // ps and pe bound the current run of consecutive pass-through indices, and because both
        // start at -239 the first token always opens a new run.
        var ps = -239
        var pe = -239
        // The iterator visits only indices inside rangesToGlue, and its type becomes null once
        // they are used up, which ends the loop.
        var cursor: TokensCache.Iterator = tokens.RangesListIterator(rangesToGlue)
        while (cursor.type != null) {
            val index = cursor.index
            if (cursor.type == MarkdownTokenTypes.BACKTICK || cursor.type == MarkdownTokenTypes.ESCAPED_BACKTICKS) {
                // Find the matching end for this start.
                val startDepth = cursor.length - if (cursor.type == MarkdownTokenTypes.ESCAPED_BACKTICKS) 2 else 0
                // The search for a closer starts at the token after the opener and can cross into
                // later ranges of rangesToGlue.
                var closing: TokensCache.Iterator? = cursor.advance()
                while (closing != null) {
                    val type = closing.type
                    if (type == null) {
                        // Running out of tokens means there is no closer, so the opener falls
                        // through and is passed on like any other token.
                        closing = null
                    } else if ((type == MarkdownTokenTypes.BACKTICK || type == MarkdownTokenTypes.ESCAPED_BACKTICKS) &&
                        closing.length - (if (type == MarkdownTokenTypes.ESCAPED_BACKTICKS) 1 else 0) == startDepth
                    ) {
                        break
                    } else {
                        closing = closing.advance()
                    }
                }
                if (closing != null) {
                    // The node starts at the opener and ends one past the closer's index, so no
                    // token between them reaches the pass-through list.
                    result.withNode(SequentialParser.Node(IntRange(index, closing.index + 1), MarkdownElementTypes.CODE_SPAN))
                    cursor = closing.advance()
                    continue
                }
            }
            // A gap in indices, whether from a glued span or from a break between input ranges,
            // closes the current run. Example: the range 0..5 with matching backticks at 1 and 3
            // gives node 1..4 and pass-through runs 0..0 and 4..5.
            if (pe + 1 != index) {
                flushPassThrough(ps, pe)
                ps = index
            }
            cursor = cursor.advance()
            pe = index
        }
        // Flushes the last open run, which the loop itself never closes.
        flushPassThrough(ps, pe)
        // Later parsers receive only these leftover ranges, not the tokens glued here.
        result.withFurtherProcessing(passThrough)
        return result
    }

    /**
     * Glues a `EXCLAMATION_MARK` token directly followed by a link that
     * [InlineLinkParser] or, failing that, [ReferenceLinkParser] matches.
     * Other indices pass through.
     */
    private fun glueImages(tokens: TokensCache, rangesToGlue: List<IntRange>): SequentialParser.ParsingResultBuilder {
        val result = SequentialParser.ParsingResultBuilder()
        val passThrough = ArrayList<IntRange>()
        var ps = -239
        var pe = -239
        var cursor: TokensCache.Iterator = tokens.RangesListIterator(rangesToGlue)
        while (cursor.type != null) {
            val index = cursor.index
            // Peeking with rawLookup(1) calls the link parsers only when a left bracket directly
            // follows the exclamation mark.
            if (cursor.type == MarkdownTokenTypes.EXCLAMATION_MARK && cursor.rawLookup(1) == MarkdownTokenTypes.LBRACKET) {
                // The link parsers get the iterator positioned at the bracket, so the image node
                // covers the mark plus the whole link.
                val mark = InlineLinkParser.parseInlineLink(cursor.advance()) ?: ReferenceLinkParser.parseReferenceLink(cursor.advance())
                if (mark != null) {
                    val end = mark.iteratorPosition
                    result.withNode(SequentialParser.Node(IntRange(index, end.index + 1), MarkdownElementTypes.IMAGE))
                    // Merges the link's own nodes and further-processing ranges into this result,
                    // which keeps the link nested inside the image.
                    result.withOtherParsingResult(mark)
                    // Jump past the end of the match.
                    cursor = end.advance()
                    continue
                }
            }
            if (pe + 1 != index) {
                if (ps != -239) passThrough.add(IntRange(ps, pe))
                ps = index
            }
            cursor = cursor.advance()
            pe = index
        }
        // With an empty rangesToGlue, ps stays -239 and no range is added.
        if (ps != -239) passThrough.add(IntRange(ps, pe))
        result.withFurtherProcessing(passThrough)
        return result
    }

    /**
     * Takes over every link that [InlineLinkParser] matches at a `LinkStart`
     * token. Other indices pass through.
     */
    private fun glueInlineLinks(tokens: TokensCache, rangesToGlue: List<IntRange>): SequentialParser.ParsingResultBuilder {
        val result = SequentialParser.ParsingResultBuilder()
        val passThrough = ArrayList<IntRange>()
        var ps = -239
        var pe = -239
        var cursor: TokensCache.Iterator = tokens.RangesListIterator(rangesToGlue)
        while (cursor.type != null) {
            // The test is on LBRACKET, so any other token type, and any bracket the parser cannot
            // match, goes to pass-through.
            if (cursor.type == MarkdownTokenTypes.LBRACKET) {
                val mark = InlineLinkParser.parseInlineLink(cursor)
                if (mark != null) {
                    // Resuming after the parser's final position means tokens inside the link
                    // never join this pass's own pass-through runs.
                    cursor = mark.iteratorPosition.advance()
                    result.withOtherParsingResult(mark)
                    continue
                }
            }
            // The index is read only after the link check, because a matched link skips ahead
            // without recording anything.
            val index = cursor.index
            if (pe + 1 != index) {
                if (ps != -239) passThrough.add(IntRange(ps, pe))
                ps = index
            }
            cursor = cursor.advance()
            pe = index
        }
        if (ps != -239) passThrough.add(IntRange(ps, pe))
        result.withFurtherProcessing(passThrough)
        return result
    }

    /**
     * Glues a `DOLLAR` token to the next `DOLLAR` of the same depth.
     * Depth 1 gives a [GFMElementTypes.INLINE_MATH], any other depth a
     * [GFMElementTypes.BLOCK_MATH]. Other indices pass through.
     */
    private fun glueMath(tokens: TokensCache, rangesToGlue: List<IntRange>): SequentialParser.ParsingResultBuilder {
        val result = SequentialParser.ParsingResultBuilder()
        val passThrough = ArrayList<IntRange>()
        var ps = -239
        var pe = -239
        var cursor: TokensCache.Iterator = tokens.RangesListIterator(rangesToGlue)
        while (cursor.type != null) {
            val index = cursor.index
            if (cursor.type == GFMTokenTypes.DOLLAR) {
                // Find next matching quote at same depth.
                var closing: TokensCache.Iterator? = cursor.advance()
                // A closer must have the same token length as the opener, so a dollar token of a
                // different length is stepped over rather than closing the span.
                val expectedDepth = cursor.length
                while (closing != null) {
                    val type = closing.type
                    if (type == null) {
                        // With no matching closer, the dollar token is passed through and scanning
                        // continues from the next token.
                        closing = null
                    } else if (type == GFMTokenTypes.DOLLAR && closing.length == expectedDepth) {
                        break
                    } else {
                        closing = closing.advance()
                    }
                }
                if (closing != null) {
                    // Depth 1 yields INLINE_MATH; every other depth, including 0, yields
                    // BLOCK_MATH.
                    val kind = if (cursor.length == 1) GFMElementTypes.INLINE_MATH else GFMElementTypes.BLOCK_MATH
                    result.withNode(SequentialParser.Node(IntRange(index, closing.index + 1), kind))
                    // Scanning resumes after the closer, so dollar tokens inside the span are
                    // never tried as openers.
                    cursor = closing.advance()
                    continue
                }
            }
            if (pe + 1 != index) {
                if (ps != -239) passThrough.add(IntRange(ps, pe))
                ps = index
            }
            cursor = cursor.advance()
            pe = index
        }
        if (ps != -239) passThrough.add(IntRange(ps, pe))
        result.withFurtherProcessing(passThrough)
        return result
    }

    /**
     * Takes over every link that [ReferenceLinkParser] matches at a
     * `LinkStart` token. Other indices pass through.
     */
    private fun glueReferenceLinks(tokens: TokensCache, rangesToGlue: List<IntRange>): SequentialParser.ParsingResultBuilder {
        val result = SequentialParser.ParsingResultBuilder()
        val passThrough = ArrayList<IntRange>()
        var ps = -239
        var pe = -239
        var cursor: TokensCache.Iterator = tokens.RangesListIterator(rangesToGlue)
        while (cursor.type != null) {
            if (cursor.type == MarkdownTokenTypes.LBRACKET) {
                // This follows the same scheme as glueInlineLinks and differs only in calling
                // ReferenceLinkParser.
                val mark = ReferenceLinkParser.parseReferenceLink(cursor)
                if (mark != null) {
                    cursor = mark.iteratorPosition.advance()
                    result.withOtherParsingResult(mark)
                    continue
                }
            }
            // As in the inline-link pass, a matched link jumps ahead before its index is read, so
            // its tokens stay out of the runs.
            val index = cursor.index
            if (pe + 1 != index) {
                if (ps != -239) passThrough.add(IntRange(ps, pe))
                ps = index
            }
            cursor = cursor.advance()
            pe = index
        }
        if (ps != -239) passThrough.add(IntRange(ps, pe))
        result.withFurtherProcessing(passThrough)
        return result
    }
}
