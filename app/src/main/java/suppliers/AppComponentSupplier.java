/*
 * Holds an Application and builds a new AppComponent around an ApplicationContextModule for it on
 * each get() call. Whether the component is reused is left to whoever calls get(); kind plays no
 * part in building it.
 */
package suppliers;

import android.app.Application;

import app.di.AppComponent;

import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

/** Supplies the application's component to its {@code ApplicationComponentManager}. */
public final class AppComponentSupplier implements ComponentSupplier {
  public final Application application;
  public final int kind;

  public AppComponentSupplier(Application application, int kind) {
    this.application = application;
    this.kind = kind;
  }

  @Override
  public Object get() {
    return new AppComponent(new ApplicationContextModule(application));
  }
}
