package app.di;

import builders.ActivityComponentBuilderImpl;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

public final class ActivityRetainedComponentImpl extends ActivityRetainedComponentBase {

    public final AppComponent singletonComponent;
    public final ActivityRetainedComponentImpl component = this;
    public final Provider lifecycleProvider;

    public ActivityRetainedComponentImpl(AppComponent singletonComponent) {
        this.singletonComponent = singletonComponent;
        // Wrapped once per component, so every lifecycle lookup on this component goes through the
        // same provider instance.
        this.lifecycleProvider =
                DoubleCheck.provider(new ActivityRetainedLifecycleProvider());
    }

    @Override
    public final ActivityComponentBuilder activityComponentBuilder() {
        return new ActivityComponentBuilderImpl(singletonComponent, component);
    }

    @Override
    public final ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        // The provider must yield an ActivityRetainedLifecycle; any other type fails here with
        // ClassCastException.
        return (ActivityRetainedLifecycle) lifecycleProvider.get();
    }
}
