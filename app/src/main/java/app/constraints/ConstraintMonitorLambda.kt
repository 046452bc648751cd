/*
 * Turns one WorkSpec's constraints into a stream of combined states for a listener. Only
 * controllers in the ConstraintControllerSet that have a constraint for the spec are tracked.
 * ConstraintStateEmitter reduces each snapshot of their latest states to one ConstraintsState.
 * MultiModeCollector in mode 0 passes each changed state with the spec to
 * onConstraintsStateChanged.
 */
package app.constraints

import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged

class ConstraintMonitorLambda {

    val controllers: ConstraintControllerSet
    val listener: OnConstraintsStateChangedListener
    val spec: WorkSpec

    suspend operator fun invoke() {
        val result = this.controllers.controllers
        val matching = ArrayList<ConstraintController<*>>()
        // Only controllers whose hasConstraint(spec) is true are tracked, and the rest never produce a flow.
        for (element in result) {
            // Every entry is cast to ConstraintController, so a non-empty set built by the
            // no-argument constructor, which holds Ints, throws ClassCastException here.
            if ((element as ConstraintController<*>).hasConstraint(spec)) {
                matching.add(element)
            }
        }
        val destination = ArrayList<Flow<ConstraintsState>>(matching.size)
        for (controller in matching) {
            // Each controller's track() supplies one flow, and destination keeps the order of
            // matching.
            val callbackFlow: Flow<ConstraintsState> = controller.track()
            destination.add(callbackFlow)
        }
        val flows = destination.toList().toTypedArray()
        // Each combined snapshot reduces to one state, and distinctUntilChanged lets the listener
        // hear only changes.
        combineTransform<ConstraintsState, Any?>(*flows) { states ->
            ConstraintStateEmitter(this, states).emit()
        }.distinctUntilChanged().collect(
            MultiModeCollector(0, this.listener, spec)
        )
    }

    constructor(controllers: ConstraintControllerSet, spec: WorkSpec, listener: OnConstraintsStateChangedListener) {
        this.controllers = controllers
        this.spec = spec
        this.listener = listener
    }
}
