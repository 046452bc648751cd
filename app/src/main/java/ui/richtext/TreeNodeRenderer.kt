package ui.richtext

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.altenex.app.ui.richtext.model.ConfigInput
import com.altenex.app.ui.richtext.model.findChildOfType

@Composable
fun renderOrderedNode(
    content: String,
    node: ConfigInput,
    style: TextStyle = LocalTypography.current.orderedList,
    level: Int = 0
) {
    // Differs from renderUnorderedNode only in the default style and in taking its bullet from
    // LocalOrderedBullet.
    val bulletHandler = LocalOrderedBullet.current
    val bulletPadding = LocalPadding.current.bulletPadding
    renderBulletNode(content, node, style, level) { index, child ->
        ListBullet(bulletHandler, content, bulletPadding, style, index, child)
    }
}

/**
 * Lays out the items of a list node: each item gets its bullet followed by its
 * children, where nested lists are rendered one level deeper.
 */
@Composable
fun renderBulletNode(
    content: String,
    node: ConfigInput,
    style: TextStyle = LocalTypography.current.list,
    level: Int = 0,
    bullet: @Composable (index: Int, child: ConfigInput?) -> Unit
) {
    val listPadding = LocalPadding.current.listPadding
    val listIndent = LocalPadding.current.listIndent
    // Only the top-level list gets vertical padding. Nested lists are indented by listIndent per
    // level, so level 2 with a 16dp indent starts at 32dp.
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
            if (item.type == ConfigInput.Type.ITEM) {
                // The marker token depends on the parent list's type. For any other list type the
                // bullet receives null.
                val marker = when (node.type) {
                    ConfigInput.Type.NESTED_UNORDERED -> item.findChildOfType(ConfigInput.Token.BULLET)
                    ConfigInput.Type.NESTED_ORDERED -> item.findChildOfType(ConfigInput.Token.NUMBER)
                    else -> null
                }
                Row(Modifier.fillMaxWidth()) {
                    bullet(index, marker)
                    Column {
                        // Nested lists recurse one level deeper. Every other child renders at the
                        // item's own indent.
                        item.children.forEach { child ->
                            when (child.type) {
                                ConfigInput.Type.NESTED_UNORDERED -> renderUnorderedNode(content, child, style, level + 1)
                                ConfigInput.Type.NESTED_ORDERED -> renderOrderedNode(content, child, style, level + 1)
                                else -> TreeNodeRendererItem(child, LocalComponents.current, content, false)
                            }
                        }
                    }
                }
                // The index is zero-based and advances after the item, so the first bullet
                // receives 0.
                index++
            }
        }
    }
}

@Composable
fun renderUnorderedNode(
    content: String,
    node: ConfigInput,
    style: TextStyle = LocalTypography.current.bulletList,
    level: Int = 0
) {
    val bulletHandler = LocalUnorderedBullet.current
    val bulletPadding = LocalPadding.current.bulletPadding
    renderBulletNode(content, node, style, level) { index, child ->
        ListBullet(bulletHandler, content, bulletPadding, style, index, child)
    }
}
