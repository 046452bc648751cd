package ui.richtext

import V0.K_2

/**
 * An empty suspend block for callers that need a K_2 receiver block and have no work to do.
 */
val UnitSuspendLambda: suspend K_2.() -> Unit = {}
