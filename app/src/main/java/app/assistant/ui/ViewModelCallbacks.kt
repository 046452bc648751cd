package app.assistant.ui

import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Callbacks forwarding to the view model: shared URI, locale, draft.
 */
internal class ViewModelCallbacks(
    private val kind: Int,
    private val viewModel: AssistantViewModel,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // The kind sets the type of value: 0 is a nullable Uri and null is ignored. 1 is a Boolean,
        // and any other value is a String draft.
        when (kind) {
            0 -> (value as Uri?)?.let { uri ->
                viewModel.viewModelScope.launch { ReadSharedContentLambda(viewModel, uri)() }
            }
            1 -> {
                if (value as Boolean) viewModel.applyLocale()
            }
            else -> viewModel.saveDraft(value as String)
        }
    }
}
