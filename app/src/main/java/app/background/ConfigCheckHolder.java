package app.background;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Holds the pending configuration check ({@link ConfigCheckItem}), initially null, and exposes it as a
 * read-only flow.
 */
public final class ConfigCheckHolder {

    /**
     * Starts at null, so collectors see null until a value is set; setting an equal value emits
     * nothing.
     */
    public final MutableStateFlow<ConfigCheckItem> mutableState = StateFlowKt.MutableStateFlow(null);

    /**
     * Read-only view of {@link #mutableState}.
     */
    public final StateFlow<ConfigCheckItem> state = FlowKt.asStateFlow(mutableState);
}
