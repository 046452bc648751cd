/*
 * Renders markdown list nodes as Compose layout. renderOrderedNode and renderUnorderedNode each
 * take a bullet handler from a composition local and hand a bullet composable to renderBulletNode.
 * renderBulletNode walks the list items and places each marker beside the item's children. For
 * nested lists it recurses back into those two entry points with level raised by one. Level sets
 * the indentation, and only level 0 gets top and bottom padding.
 */
package ui.richtext

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.LocalBulletListHandler
import com.mikepenz.markdown.compose.LocalMarkdownComponents
import com.mikepenz.markdown.compose.LocalMarkdownPadding
import com.mikepenz.markdown.compose.LocalMarkdownTypography
import com.mikepenz.markdown.compose.LocalOrderedListHandler
import com.mikepenz.markdown.compose.MarkdownElement
import com.mikepenz.markdown.compose.elements.MarkdownText
import com.mikepenz.markdown.utils.getUnescapedTextInNode
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.findChildOfType

/**
 * The bullet text comes from the handler, given the LIST_NUMBER token type, the marker's unescaped
 * text (null when no marker was found), the item index and the level.
 */
@Composable
fun renderOrderedNode(
    content: String,
    node: ASTNode,
    style: TextStyle = LocalMarkdownTypography.current.ordered,
    level: Int = 0
) {
    // Differs from renderUnorderedNode only in the default style and in taking its bullet from
    // LocalOrderedListHandler.
    val bulletHandler = LocalOrderedListHandler.current
    val bulletPadding = 0.dp // MarkdownPadding has no bullet padding
    renderBulletNode(content, node, style, level) { index, child ->
        MarkdownText(bulletHandler.transform(MarkdownTokenTypes.LIST_NUMBER, child?.getUnescapedTextInNode(content), index, 1, level), Modifier.padding(end = bulletPadding), style)
    }
}

/**
 * Lays out the items of a list node: each item gets its bullet followed by its
 * children, where nested lists are rendered one level deeper.
 */
@Composable
fun renderBulletNode(
    content: String,
    node: ASTNode,
    style: TextStyle = LocalMarkdownTypography.current.list,
    level: Int = 0,
    bullet: @Composable (index: Int, child: ASTNode?) -> Unit
) {
    // The start inset grows with depth: at level 2 with a 16.dp listIndent, the column starts
    // 32.dp in.
    val listPadding = LocalMarkdownPadding.current.list
    val listIndent = LocalMarkdownPadding.current.listIndent
    Column(
        Modifier.padding(
            start = listIndent * level,
            top = if (level == 0) listPadding else 0.dp,
            bottom = if (level == 0) listPadding else 0.dp
        )
    ) {
        // Counts list items only; other children do not advance the index.
        var index = 0
        node.children.forEach { item ->
            if (item.type == MarkdownElementTypes.LIST_ITEM) {
                // The marker token is looked up by the parent list's type; for any other parent
                // type, the bullet receives null.
                val marker = when (node.type) {
                    MarkdownElementTypes.UNORDERED_LIST -> item.findChildOfType(MarkdownTokenTypes.LIST_BULLET)
                    MarkdownElementTypes.ORDERED_LIST -> item.findChildOfType(MarkdownTokenTypes.LIST_NUMBER)
                    else -> null
                }
                // Each item is a full-width row, with the bullet first and then a column holding
                // all the item's children.
                Row(Modifier.fillMaxWidth()) {
                    bullet(index, marker)
                    Column {
                        item.children.forEach { child ->
                            when (child.type) {
                                // Nested lists are passed the parent's style, not their own
                                // default. All other children, including the marker token itself,
                                // go to the library's generic MarkdownElement renderer.
                                MarkdownElementTypes.UNORDERED_LIST -> renderUnorderedNode(content, child, style, level + 1)
                                MarkdownElementTypes.ORDERED_LIST -> renderOrderedNode(content, child, style, level + 1)
                                else -> MarkdownElement(child, LocalMarkdownComponents.current, content, false)
                            }
                        }
                    }
                }
                // The index is incremented after the item is laid out, so the first item gets
                // index 0.
                index++
            }
        }
    }
}

/**
 * This is the same flow as renderOrderedNode. Its bullet style default applies only at the top
 * call, because nested calls pass the parent's style.
 */
@Composable
fun renderUnorderedNode(
    content: String,
    node: ASTNode,
    style: TextStyle = LocalMarkdownTypography.current.bullet,
    level: Int = 0
) {
    val bulletHandler = LocalBulletListHandler.current
    val bulletPadding = 0.dp // MarkdownPadding has no bullet padding
    renderBulletNode(content, node, style, level) { index, child ->
        MarkdownText(bulletHandler.transform(MarkdownTokenTypes.LIST_BULLET, child?.getUnescapedTextInNode(content), index, 1, level), Modifier.padding(end = bulletPadding), style)
    }
}
