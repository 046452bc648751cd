package app.di;

import dagger.internal.Provider;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;

/**
 * Supplies the activity-retained lifecycle from Hilt's lifecycle module on each get() call.
 */
public final class ActivityRetainedLifecycleProvider implements Provider {
  @Override
  public final Object get() {
      return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
  }
}
