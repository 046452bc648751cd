package ui.richtext

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * An empty suspend block for callers that need a PointerInputScope receiver block and have no work to do.
 */
val UnitSuspendLambda: suspend PointerInputScope.() -> Unit = {}
