package app.constraints

import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged

class ConstraintMonitorLambda {

    val controllers: ConstraintControllerSet
    val controller: ConstraintStateListener
    val spec: WorkSpec

    suspend operator fun invoke() {
        val result = this.controllers.controllers
        val matching = ArrayList<C2.e_2>()
        // Only controllers whose b(spec) is true are tracked, and the rest never produce a flow.
        for (element in result) {
            if ((element as C2.e_2).b(spec)) {
                matching.add(element)
            }
        }
        val destination = ArrayList<Flow<ConstraintStatus>>(matching.size)
        for (controller in matching) {
            val callbackFlow: Flow<ConstraintStatus> = callbackFlow(block = controller::track)
            destination.add(callbackFlow)
        }
        val flows = destination.toList().toTypedArray()
        // Each combined snapshot reduces to one state, and distinctUntilChanged lets the listener
        // hear only changes.
        combineTransform<ConstraintStatus, Any?>(*flows) { states ->
            ConstraintStateEmitter(this, states).emit()
        }.distinctUntilChanged().collect(
            MultiModeCollector(0, this.controller, spec)
        )
    }

    constructor(controllers: ConstraintControllerSet, spec: WorkSpec, controller: ConstraintStateListener) {
        this.controllers = controllers
        this.spec = spec
        this.controller = controller
    }
}
