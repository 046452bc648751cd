package builders;

import app.di.ActivityRetainedComponentImpl;
import app.di.AppComponent;

import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.internal.Preconditions;

/** Builds the activity-retained component. */
public final class RetainedComponentBuilderImpl implements ActivityRetainedComponentBuilder {
  public final AppComponent singletonComponent;
  public SavedStateHandleHolder savedStateHandleHolder;

  public RetainedComponentBuilderImpl(AppComponent singletonComponent) {
    this.singletonComponent = singletonComponent;
  }

  @Override
  public RetainedComponentBuilderImpl savedStateHandleHolder(SavedStateHandleHolder holder) {
    this.savedStateHandleHolder = Preconditions.checkNotNull(holder);
    return this;
  }

  @Override
  public ActivityRetainedComponent build() {
    Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
    return new ActivityRetainedComponentImpl(singletonComponent);
  }
}
