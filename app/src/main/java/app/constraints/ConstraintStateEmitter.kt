package app.constraints

import kotlinx.coroutines.flow.FlowCollector

class ConstraintStateEmitter {

    var collector: FlowCollector<Any?>
    var flows: Array<ConstraintStatus>
    /**
     * Flows holds the latest state of each tracked constraint, and an empty array emits
     * ConstraintsSatisfied.
     */
    suspend fun emit() {
        // The first state that is not satisfied wins, otherwise everything is satisfied
        collector.emit(
            flows.find { it != ConstraintsSatisfied } ?: ConstraintsSatisfied
        )
    }
    constructor(collector: FlowCollector<Any?>, flows: Array<ConstraintStatus>) {
        this.collector = collector
        this.flows = flows
    }
}
