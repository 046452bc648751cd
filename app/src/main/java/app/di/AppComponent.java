/*
 * Builds the app-wide object graph lazily. Every binding is a Provider over a SwitchingProvider
 * that receives this component, the binding's id and kind 0, and turns the id into an instance
 * when get() is called. scoped wraps that provider in DoubleCheck, so the first get() builds the
 * instance and later calls return the same one; unscoped leaves it bare, so each get() resolves
 * the id again. Worker factories, the DAO accessors and the child component builders reach their
 * dependencies through these fields, so they share one database, scope and HTTP client.
 */
package app.di;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.work.ListenableWorker;

import app.assistant.ui.ChatHistoryRepository;
import app.assistant.ui.FrustrationDetector;
import app.background.ConfigCheckHolder;
import app.capture.ContentChannel;
import app.capture.PhotoProcessor;
import app.capture.PhotoStore;
import app.erp.tools.ConfirmationGate;
import app.erp.tools.ErpToolRegistry;
import app.erp.tools.ToolCallEngine;
import app.erp.tools.ToolExecutor;
import app.guided.GuidedModeManager;
import app.local.reminder.ReminderManager;
import app.network.NetworkConfig;
import app.network.NetworkConfigProvider;
import app.offline.OfflineQueueRepository;
import app.remote.erp.AlteNexApi;
import app.remote.erp.FrappeApi;
import app.reporting.RemoteLogTree;
import app.sound.SoundPlayer;
import app.speech.ProxyTtsEngine;
import app.speech.SpeechController;
import app.speech.SpeechService;
import app.store.KeywordSanitizer;
import app.update.UpdateInstaller;
import app.update.UpdateRepository;
import builders.RetainedComponentBuilderImpl;
import builders.ServiceComponentBuilderImpl;
import com.altenex.app.data.local.AppDatabase;
import com.altenex.app.data.local.dao.KeywordEntryDao;
import com.altenex.app.data.local.dao.ReminderDao;
import com.squareup.moshi.Moshi;
import connectivity.ConnectivityObserver;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;
import okhttp3.OkHttpClient;

/**
 * The app-wide (singleton) component. Each binding is a {@link SwitchingProvider} of kind 0 with its id;
 * shared instances are wrapped in {@link DoubleCheck}. The enrollment-dependent bindings (ids 1, 2, 8, 26
 * and 29) are not cached, so they see the config as soon as enrollment stores it.
 */
public final class AppComponent extends SingletonComponentBase {
  public final ApplicationContextModule application;

  /**
   * Ids run from 0 to 38 in field order; the id is the only argument that differs between fields,
   * so each must be distinct.
   */
  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> configCheckWorkerFactoryProvider = scoped(0);
  /**
   * Unscoped, so two get() calls run the resolution twice and can return different FrappeApi
   * objects.
   */
  public final Provider<FrappeApi> optionalFrappeApiProvider = unscoped(1);
  public final Provider<NetworkConfig> storedNetworkConfigProvider = unscoped(2);
  public final Provider<EncryptedSharedPreferences> prefsProvider = scoped(3);
  public final Provider<ConfigCheckHolder> configCheckHolderProvider = scoped(4);
  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> dataGapWorkerFactoryProvider = scoped(5);
  public final Provider<AppDatabase> databaseProvider = scoped(6);
  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> keywordSyncWorkerFactoryProvider = scoped(7);
  /**
   * AlteNexApi has two unscoped bindings, ids 8 and 26, and FrappeApi likewise has 1 and 29; the
   * distinct ids let SwitchingProvider resolve each pair differently.
   */
  public final Provider<AlteNexApi> optionalAlteNexApiProvider = unscoped(8);
  public final Provider<KeywordSanitizer> keywordSanitizerProvider = scoped(9);
  /**
   * Scoped, so every consumer gets the same CoroutineScope instance for the component's lifetime.
   */
  public final Provider<CoroutineScope> scopeProvider = scoped(10);
  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> offlineQueueDrainWorkerFactoryProvider = scoped(11);
  public final Provider<Moshi> moshiProvider = scoped(12);
  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> updateCheckWorkerFactoryProvider = scoped(13);
  public final Provider<UpdateRepository> updateRepositoryProvider = scoped(14);
  public final Provider<OkHttpClient> okHttpClientProvider = scoped(15);
  public final Provider<NetworkConfigProvider> networkConfigProvider = scoped(16);
  public final Provider<WorkerAssistedFactory<? extends ListenableWorker>> weeklySummaryWorkerFactoryProvider = scoped(17);
  public final Provider<ConnectivityObserver> connectivityObserverProvider = scoped(18);
  public final Provider<OfflineQueueRepository> offlineQueueRepositoryProvider = scoped(19);
  public final Provider<RemoteLogTree> remoteLogTreeProvider = scoped(20);
  public final Provider<ReminderManager> reminderManagerProvider = scoped(21);
  public final Provider<ContentChannel> contentChannelProvider = scoped(22);
  public final Provider<UpdateInstaller> updateInstallerProvider = scoped(23);
  public final Provider<ChatHistoryRepository> chatHistoryRepositoryProvider = scoped(24);
  public final Provider<ToolCallEngine> toolCallEngineProvider = scoped(25);
  public final Provider<AlteNexApi> alteNexApiProvider = unscoped(26);
  public final Provider<ToolExecutor> toolExecutorProvider = scoped(27);
  public final Provider<ErpToolRegistry> erpToolRegistryProvider = scoped(28);
  public final Provider<FrappeApi> frappeApiProvider = unscoped(29);
  public final Provider<PhotoStore> photoStoreProvider = scoped(30);
  public final Provider<GuidedModeManager> guidedModeManagerProvider = scoped(31);
  public final Provider<ConfirmationGate> confirmationGateProvider = scoped(32);
  public final Provider<FrustrationDetector> frustrationDetectorProvider = scoped(33);
  public final Provider<SpeechService> speechServiceProvider = scoped(34);
  public final Provider<SpeechController> speechControllerProvider = scoped(35);
  public final Provider<ProxyTtsEngine> proxyTtsEngineProvider = scoped(36);
  public final Provider<SoundPlayer> soundPlayerProvider = scoped(37);
  public final Provider<PhotoProcessor> photoProcessorProvider = scoped(38);

  /**
   * Field initializers run before this body, so every provider already exists, holding this
   * component, when application is assigned; none of them builds anything until get() is called.
   */
  public AppComponent(ApplicationContextModule application) {
    this.application = application;
  }

  /**
   * DoubleCheck.provider memoizes the wrapped provider under a lock, so even concurrent first
   * calls end up sharing one instance.
   */
  private <T> Provider<T> scoped(int id) {
    return DoubleCheck.provider(new SwitchingProvider<T>(this, id, 0));
  }

  private <T> Provider<T> unscoped(int id) {
    return new SwitchingProvider<T>(this, id, 0);
  }

  /**
   * Static and given the component explicitly; each call fetches the cached database and asks it
   * for its keyword DAO.
   */
  public static KeywordEntryDao keywordEntryDao(AppComponent component) {
    return component.databaseProvider.get().keywordEntryDao();
  }

  public ReminderDao reminderDao() {
    return databaseProvider.get().reminderDao();
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    // Each call makes a new builder that holds this component.
    return new RetainedComponentBuilderImpl(this);
  }

  @Override
  public ServiceComponentBuilder serviceComponentBuilder() {
    return new ServiceComponentBuilderImpl(this);
  }

  @Override
  public Set<Boolean> getDisableFragmentGetContextFix() {
    return Collections.emptySet();
  }
}
