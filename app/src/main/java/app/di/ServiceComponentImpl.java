package app.di;

import service.VoiceServiceInjector;
import service.ListenerServiceInjector;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Service-level component. It holds only the app-wide component and has no activity or fragment
 * parent.
 */
public final class ServiceComponentImpl implements ListenerServiceInjector, VoiceServiceInjector,
  ServiceComponent, GeneratedComponent {
  public final AppComponent singletonComponent;

  public ServiceComponentImpl(AppComponent singletonComponent) {
      this.singletonComponent = singletonComponent;
  }
}
