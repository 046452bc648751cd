package app.di;

import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import java.util.Collections;
import java.util.Map;

public final class ViewModelComponentImpl extends ViewModelComponentBase {

    public final SwitchingProvider assistantViewModelProvider;
    public final SwitchingProvider enrollViewModelProvider;
    public final SwitchingProvider settingsViewModelProvider;

    /**
     * Provider indices 0 to 2 pair with the three keys below. Keep each index with its key, and
     * keep the keys in step with ActivityComponentImpl.getViewModelKeys().
     */
    public ViewModelComponentImpl(
            AppComponent singletonComponent,
            ActivityRetainedComponentImpl activityRetainedComponent) {
        this.assistantViewModelProvider = new SwitchingProvider(singletonComponent, 0, 1);
        this.enrollViewModelProvider = new SwitchingProvider(singletonComponent, 1, 1);
        this.settingsViewModelProvider = new SwitchingProvider(singletonComponent, 2, 1);
    }

    @Override
    public final Map getHiltViewModelMap() {
        MapBuilder<String, Object> builder = MapBuilder.newMapBuilder(3);
        builder.put("app.assistant.ui.AssistantViewModel", assistantViewModelProvider);
        builder.put("app.enroll.EnrollViewModel", enrollViewModelProvider);
        builder.put("app.settings.SettingsViewModel", settingsViewModelProvider);
        return LazyClassKeyMap.of(builder.build());
    }

    @Override
    public final Map getHiltViewModelAssistedMap() {
        // No assisted-injection view models are registered.
        return Collections.emptyMap();
    }
}
