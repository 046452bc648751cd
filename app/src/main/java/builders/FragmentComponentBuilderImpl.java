/*
 * Collects the fragment for one fragment-scoped Hilt component and builds it beneath the
 * application, retained and activity components fixed at construction. fragment must be called
 * before build, and the setter returns this for chaining.
 */
package builders;

import androidx.fragment.app.Fragment;

import app.di.ActivityComponentImpl;
import app.di.ActivityRetainedComponentImpl;
import app.di.AppComponent;
import app.di.FragmentComponentImpl;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.internal.Preconditions;

/** Builds a fragment component under an activity component. */
public final class FragmentComponentBuilderImpl implements FragmentComponentBuilder {
  public final AppComponent singletonComponent;
  public final ActivityRetainedComponentImpl activityRetainedComponent;
  public final ActivityComponentImpl activityComponent;
  public Fragment fragment;

  public FragmentComponentBuilderImpl(AppComponent singletonComponent,
      ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent) {
    this.singletonComponent = singletonComponent;
    this.activityRetainedComponent = activityRetainedComponent;
    this.activityComponent = activityComponent;
  }

  @Override
  public FragmentComponentBuilderImpl fragment(Fragment fragment) {
    // A null fragment throws NullPointerException here instead of failing later in build.
    this.fragment = Preconditions.checkNotNull(fragment);
    return this;
  }

  @Override
  public FragmentComponent build() {
    // Throws IllegalStateException if fragment was never set.
    Preconditions.checkBuilderRequirement(fragment, Fragment.class);
    // The new component receives only the three parent components, not the stored fragment.
    return new FragmentComponentImpl(singletonComponent, activityRetainedComponent, activityComponent);
  }
}
