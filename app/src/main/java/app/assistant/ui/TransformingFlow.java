/*
 * Cold flow that, on each collect, wraps the downstream collector and the chat history repository
 * in a new MultiModeCollector whose first argument is 2, then collects the upstream flow into it.
 */
package app.assistant.ui;

import app.constraints.MultiModeCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class TransformingFlow implements Flow {
    public final ChatHistoryRepository repository;
    public final Flow upstream;

    public TransformingFlow(Flow flow, ChatHistoryRepository chatHistoryRepository) {
        this.upstream = flow;
        this.repository = chatHistoryRepository;
    }

    @Override // kotlinx.coroutines.flow.Flow
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        MultiModeCollector multiModeCollector = new MultiModeCollector(2, flowCollector, this.repository);
        Object collect = this.upstream.collect(multiModeCollector, continuation);
        // Returns the suspension marker if the upstream collect suspended, otherwise Unit, as
        // collect requires.
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
