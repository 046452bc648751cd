package ui.richtext

import androidx.compose.runtime.Composable
import com.altenex.app.ui.input.codeBlock

/** Renders a code block from its text; the second argument is not used. */
object CodeBlockContentLambda {
    val PRIMARY: @Composable (code: String, language: String) -> Unit = { code, _ ->
        codeBlock(code)
    }

    /**
     * Same as PRIMARY. Both ignore the language argument.
     */
    val SECONDARY: @Composable (code: String, language: String) -> Unit = { code, _ ->
        codeBlock(code)
    }
}
