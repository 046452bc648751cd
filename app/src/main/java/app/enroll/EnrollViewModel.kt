/*
 * Keeps the enrollment form as Compose state and runs enroll from it: connect checks canSubmit,
 * sets EnrollingState, then launches enroll in viewModelScope with the trimmed fields and the view
 * model itself.
 */
package app.enroll

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** The enrollment screen's view model: the three fields, the attempt's state and [connect]. */
class EnrollViewModel(
    val context: Context,
    val prefs: SharedPreferences,
) : ViewModel() {
    var workerUrl by mutableStateOf("")
    var apiKey by mutableStateOf("")
    var apiSecret by mutableStateOf("")
    val state: MutableState<EnrollState> = mutableStateOf(IdleState)

    /** Every field filled and no attempt under way. */
    val canSubmit: Boolean
        get() = workerUrl.isNotBlank() && apiKey.isNotBlank() && apiSecret.isNotBlank() &&
            state.value !is EnrollingState

    fun connect() {
        if (!canSubmit) return
        // Set before the launch, so canSubmit turns false at once and a repeat tap returns at the
        // guard above.
        state.value = EnrollingState
        viewModelScope.launch { enroll(this@EnrollViewModel, workerUrl.trim(), apiKey.trim(), apiSecret.trim()) }
    }
}
