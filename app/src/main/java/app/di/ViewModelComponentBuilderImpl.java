package app.di;

import androidx.lifecycle.SavedStateHandle;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

import dagger.internal.Preconditions;
import java.util.Objects;

public final class ViewModelComponentBuilderImpl implements ViewModelComponentBuilder {

    public final AppComponent singletonComponent;
    public final ActivityRetainedComponentImpl activityRetainedComponent;
    /**
     * These fields are mutable and never cleared, so reusing one builder keeps the handle and
     * lifecycle from its previous use.
     */
    public SavedStateHandle savedStateHandle;
    public ViewModelLifecycle lifecycle;

    public ViewModelComponentBuilderImpl(
            AppComponent singletonComponent,
            ActivityRetainedComponentImpl activityRetainedComponent) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
    }

    /**
     * A null argument throws NullPointerException immediately, at the call site.
     */
    @Override
    public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
        this.savedStateHandle = Objects.requireNonNull(handle);
        return this;
    }

    @Override
    public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
        this.lifecycle = Objects.requireNonNull(viewModelLifecycle);
        return this;
    }

    @Override
    public ViewModelComponent build() {
        Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
        Preconditions.checkBuilderRequirement(lifecycle, ViewModelLifecycle.class);
        // The new component receives only the two parent components, and each call builds a fresh
        // one.
        return new ViewModelComponentImpl(singletonComponent, activityRetainedComponent);
    }
}
