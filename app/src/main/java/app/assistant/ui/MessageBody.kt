/*
 * Renders a ChatMessage in one of three styles chosen by index. Index 0 draws errorDetail as small
 * monospace text for the error panel. Index 1 draws an optional photo above plain text. Any other
 * value renders message.text as Markdown. The object only holds the message and the index, so a
 * caller builds a new MessageBody for each message it shows.
 */
package app.assistant.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.model.rememberMarkdownState
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography

class MessageBody(
    private val message: ChatMessage,
    private val index: Int
) {
    /**
     * composer and changed are never read. ErrorBubbleBody passes currentComposer and 0 only to
     * satisfy the signature.
     */
    @Composable
    operator fun invoke(composer: androidx.compose.runtime.Composer?, changed: Int) {
        when (index) {
            0 -> {
                // A null errorDetail throws NullPointerException here rather than drawing an empty
                // panel.
                val detail = message.errorDetail!!
                Text(
                    detail,
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 13.sp
                )
            }
            1 -> {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    message.imageUri?.let { uriString ->
                        val bitmap = remember(uriString) {
                            try {
                                // Only the path part of the URI is used, so the image is read as a
                                // local file. A missing or undecodable file yields null.
                                val path = Uri.parse(uriString).path
                                BitmapFactory.decodeFile(path)
                            } catch (_: Throwable) {
                                null
                            }
                        }
                        // With no bitmap, neither the image nor its 4 dp spacer is drawn, so the
                        // text starts at the top padding.
                        if (bitmap != null) {
                            // Height is capped at 200 dp. Crop fills the full width and trims the
                            // overflow, and the corners are then clipped at 12 dp.
                            Image(
                                bitmap.asImageBitmap(),
                                "Photo",
                                modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp).clip(RoundedCornerShape(12.dp)),
                                contentScale = ContentScale.Crop
                            )
                            Spacer(Modifier.height(4.dp))
                        }
                    }
                    Text(message.text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
                }
            }
            else -> {
                val colors = MaterialTheme.colorScheme
                val typography = MaterialTheme.typography
                // Body text is drawn in onPrimary. Code spans use bodyMedium in monospace, while
                // text and paragraphs use bodyLarge.
                Markdown(
                    // Parsed during composition rather than on Dispatchers.Default.
                    markdownState = rememberMarkdownState(message.text, immediate = true),
                    colors = markdownColor(text = colors.onPrimary),
                    typography = markdownTypography(
                        text = typography.bodyLarge,
                        code = typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                        paragraph = typography.bodyLarge
                    ),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                )
            }
        }
    }
}
