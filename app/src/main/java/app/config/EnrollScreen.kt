/*
 * Shows the enrollment form and reacts to the view model's enrollment state. The three single-line
 * fields read their text from the view model and write each edit straight back, so the typed
 * values live only there. Next moves focus from field to field, and Done on the secret goes
 * through onDoneAction with the current canSubmit. A LaunchedEffect keyed on the state's value
 * hands onEnrolled and the state to navigateOnSuccess, and an animated block redraws whenever that
 * value changes.
 */
package app.config

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import app.enroll.CONNECT_BUTTON
import app.enroll.EnrollViewModel
import app.enroll.ENROLL_STATE_CONTENT
import app.enroll.INSTRUCTIONS
import app.enroll.moveFocusDown
import app.enroll.navigateOnSuccess
import app.enroll.onDoneAction

/**
 * The enrollment screen: the worker's URL, the ERP API key and secret, Connect (or Done on the last
 * field), the attempt's state, and [onEnrolled] once the device is enrolled.
 */
@Composable
fun EnrollScreen(onEnrolled: () -> Unit, viewModel: EnrollViewModel = hiltViewModel()) {
    val focusManager = LocalFocusManager.current
    val state = viewModel.state
    // Held with remember, so the help text stays open across recompositions but starts hidden
    // again whenever the screen re-enters composition.
    var showInstructions by remember { mutableStateOf(false) }
    // Keying on state.value means each new value cancels the running block and starts a fresh one
    // from navigateOnSuccess; a value equal to the last one does not restart it.
    LaunchedEffect(state.value, block = navigateOnSuccess(onEnrolled, state))
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Connect this device", style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = { showInstructions = !showInstructions }) { Text("Where do I find my API key?") }
            // INSTRUCTIONS is composed only while showInstructions is true, with enter and exit
            // animations on each toggle.
            AnimatedVisibility(showInstructions, content = INSTRUCTIONS)
            // The Uri keyboard type only changes the offered keyboard; nothing here checks the
            // text.
            OutlinedTextField(
                viewModel.workerUrl, { viewModel.workerUrl = it }, Modifier.fillMaxWidth(),
                label = { Text("Worker URL") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = moveFocusDown(focusManager)),
            )
            OutlinedTextField(
                viewModel.apiKey, { viewModel.apiKey = it }, Modifier.fillMaxWidth(),
                label = { Text("API Key") }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = moveFocusDown(focusManager)),
            )
            // The password transformation masks only what is drawn; apiSecret in the view model
            // keeps the plain text.
            OutlinedTextField(
                viewModel.apiSecret, { viewModel.apiSecret = it }, Modifier.fillMaxWidth(),
                label = { Text("API Secret") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = onDoneAction(focusManager, viewModel.canSubmit, viewModel)),
            )
            // enabled is read from canSubmit on each recomposition, the same value the Done action
            // receives.
            Button({ viewModel.connect() }, Modifier.fillMaxWidth(), enabled = viewModel.canSubmit, content = CONNECT_BUTTON)
            // ENROLL_STATE_CONTENT receives each state value, and the switch from old to new
            // content is animated; the label only names the transition.
            AnimatedContent(state.value, label = "enroll state", content = ENROLL_STATE_CONTENT)
        }
    }
}
