package app.constraints

import androidx.work.impl.constraints.ConstraintsState
import kotlinx.coroutines.flow.FlowCollector

class ConstraintStateEmitter {

    var collector: FlowCollector<Any?>
    var flows: Array<ConstraintsState>
    /**
     * Flows holds the latest state of each tracked constraint, and an empty array emits
     * ConstraintsState.ConstraintsMet.
     */
    suspend fun emit() {
        // The first state that is not satisfied wins, otherwise everything is satisfied
        collector.emit(
            flows.find { it != ConstraintsState.ConstraintsMet } ?: ConstraintsState.ConstraintsMet
        )
    }
    constructor(collector: FlowCollector<Any?>, flows: Array<ConstraintsState>) {
        this.collector = collector
        this.flows = flows
    }
}
