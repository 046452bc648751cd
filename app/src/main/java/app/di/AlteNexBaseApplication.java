package app.di;

import android.app.Application;

import com.altenex.app.AlteNexApplication;

import suppliers.AppComponentSupplier;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import dagger.internal.MapBuilder;
import java.util.Map;

/**
 * Base of the Hilt application class: it owns the {@link ApplicationComponentManager}
 * and runs field injection on the {@link AlteNexApplication} in {@code onCreate()}.
 */
public abstract class AlteNexBaseApplication extends Application implements GeneratedComponentManagerHolder {
  public final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(new AppComponentSupplier(this, 2));
  public boolean injected = false;

  @Override
  public final GeneratedComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager.generatedComponent();
  }

  @Override
  public void onCreate() {
    // The flag is set before injecting, so a repeated onCreate() call never injects the fields a
    // second time.
    if (!injected) {
      injected = true;
      // This assumes the generated component is the AppComponent; otherwise the cast below throws
      // ClassCastException.
      ApplicationEntryPoint appEntryPoint = (ApplicationEntryPoint) generatedComponent();
      AlteNexApplication alteNexApp = (AlteNexApplication) UnsafeCasts.unsafeCast(this);
      AppComponent singletonComponent = (AppComponent) appEntryPoint;
      // Worker factory providers keyed by worker class name.
      MapBuilder<String, Object> workerFactories = MapBuilder.newMapBuilder(6);
      // Each key must equal the worker's fully qualified class name as WorkManager passes it. Note
      // that the update worker lives in another package. After renaming or moving a worker,
      // update its key, or that worker falls back to default creation.
      workerFactories.put("com.altenex.app.worker.ConfigCheckWorker", singletonComponent.configCheckWorkerFactoryProvider);
      workerFactories.put("com.altenex.app.worker.DataGapWorker", singletonComponent.dataGapWorkerFactoryProvider);
      workerFactories.put("com.altenex.app.worker.KeywordSyncWorker", singletonComponent.keywordSyncWorkerFactoryProvider);
      workerFactories.put("com.altenex.app.worker.OfflineQueueDrainWorker", singletonComponent.offlineQueueDrainWorkerFactoryProvider);
      workerFactories.put("app.update.UpdateCheckWorker", singletonComponent.updateCheckWorkerFactoryProvider);
      workerFactories.put("com.altenex.app.worker.WeeklySummaryWorker", singletonComponent.weeklySummaryWorkerFactoryProvider);
      Map map = workerFactories.build();
      alteNexApp.workerFactory = WorkerFactoryModule_ProvideFactoryFactory.provideFactory(map);
      alteNexApp.connectivityObserver = singletonComponent.connectivityObserverProvider.get();
      alteNexApp.offlineQueueRepository = singletonComponent.offlineQueueRepositoryProvider.get();
      alteNexApp.prefs = singletonComponent.prefsProvider.get();
      alteNexApp.remoteLogTree = singletonComponent.remoteLogTreeProvider.get();
    }
    // Injection runs before super.onCreate(), so the fields are already set when the subclass
    // continues past its own super call.
    super.onCreate();
  }
}
