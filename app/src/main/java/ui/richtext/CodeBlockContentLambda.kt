package ui.richtext

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import com.mikepenz.markdown.compose.LocalMarkdownTypography

/** Renders a code block from its text; the second argument is not used. */
object CodeBlockContentLambda {
    val PRIMARY: @Composable (code: String, language: String) -> Unit = { code, _ ->
        Text(code, style = LocalMarkdownTypography.current.code)
    }

    /**
     * Same as PRIMARY. Both ignore the language argument.
     */
    val SECONDARY: @Composable (code: String, language: String) -> Unit = { code, _ ->
        Text(code, style = LocalMarkdownTypography.current.code)
    }
}
