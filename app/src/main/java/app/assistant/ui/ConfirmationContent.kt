/*
 * Shows a pending action from a ConfirmationRequest as a title, one row per changed field and a
 * Confirm/Cancel button pair whose clicks go straight to the supplied lambdas. The title is built
 * first from the request's flags and names, then the rows and buttons are laid out in a single
 * padded column. The card holds no state of its own, so each recomposition rebuilds it from the
 * current request.
 */
package app.assistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.erp.tools.ConfirmationRequest

/**
 * Card content showing a pending document action: a title, the fields
 * as name/value rows and two action buttons.
 */
class ConfirmationContent(
    private val request: ConfirmationRequest,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            // isSubmit is checked before toolName, so a request with isSubmit true and toolName
            // "erpnext_update" is titled "Submit". Any tool name other than the two listed falls
            // back to "Apply".
            val verb = when {
                request.isSubmit -> "Submit"
                request.toolName == "erpnext_create" -> "Create"
                request.toolName == "erpnext_update" -> "Update"
                else -> "Apply"
            }
            // A null docName leaves the suffix empty, giving e.g. "Create Item". A docName of
            // "X-1" gives "Create Item · X-1" instead.
            val suffix = request.docName?.let { " \u00b7 $it" } ?: ""
            val title = "$verb ${request.docType}$suffix"

            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))

            // Rows appear in the order that changes yields them. The field name takes 40% of the
            // row width and the value 60%, and the value is shown through toString in monospace
            // whatever its type.
            request.changes.forEach { (field, value) ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(
                        text = field,
                        modifier = Modifier.weight(0.4f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                    Text(
                        text = value.toString(),
                        modifier = Modifier.weight(0.6f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Equal weights split the row evenly between the two buttons, and the 56 dp
                // minimum height gives both the same touch height.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                ) {
                    Text("Confirm")
                }
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                ) {
                    Text("Cancel")
                }
            }
        }
    }
}
