/*
 * Builds every object the app component hands out by dispatching on two integers: kind picks the
 * group (0 for shared services, anything else for the three ViewModels), and providerId picks the
 * binding within it. Each branch pulls its dependencies from other providers on component, so
 * building one object can trigger a chain of get calls: for example, the ToolExecutor pulls the
 * tool registry, confirmation gate, sanitizer, offline queue and Moshi. Nothing is cached in this
 * class; every call to get constructs a fresh object or re-reads its inputs. Bindings that depend
 * on enrollment data return null or throw until that data exists.
 */
package app.di

import android.content.Context
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.room.Room
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.remote.erp.AlteNexApi
import app.remote.erp.FrappeApi
import app.assistant.ui.ChatHistoryRepository
import app.assistant.ui.AssistantViewModel
import app.assistant.ui.FrustrationDetector
import app.enroll.EnrollViewModel
import connectivity.ConnectivityObserver
import app.guided.GuidedModeManager
import app.reporting.RemoteLogTree
import app.network.ConfigInterceptor
import app.network.NetworkConfig
import app.network.NetworkConfigProvider
import app.network.RetrofitFactory
import app.offline.OfflineQueueRepository
import app.sound.SoundPlayer
import app.local.reminder.ReminderManager
import app.capture.ContentChannel
import app.capture.PhotoProcessor
import app.capture.PhotoStore
import app.settings.SettingsViewModel
import app.speech.ProxyTtsEngine
import app.speech.SpeechController
import app.speech.SpeechService
import app.background.ConfigCheckHolder
import app.store.KeywordSanitizer
import app.erp.tools.ConfirmationGate
import app.erp.tools.ErpToolRegistry
import app.erp.tools.ToolCallEngine
import app.erp.tools.ToolExecutor
import app.update.UpdateInstaller
import app.update.UpdateRepository
import com.altenex.app.data.local.AppDatabase
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.internal.DoubleCheck
import dagger.internal.Provider
import okhttp3.OkHttpClient
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Switch-based provider for the component's bindings.
 *
 * [kind] 0 selects the singleton bindings, any other value the ViewModel bindings;
 * [providerId] selects the binding within that group.
 */
class SwitchingProvider<T>(
    val component: AppComponent,
    val providerId: Int,
    val kind: Int
) : Provider<T> {

    /**
     * The suppression covers the two generic casts on the return paths, where the concrete object
     * is cast to the caller's T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(): T {
        // Singleton-group branch; its when result is typed Any? because cases 1, 2 and 8 can
        // legitimately yield null.
        if (kind == 0) {
            val instance: Any? = when (providerId) {
                // Cases 0, 5, 7, 11, 13 and 17 return a SwitchingFactory built around this
                // provider with indices 0 to 5.
                0 -> SwitchingFactory(this, 0)
                // Null until enrollment has stored a network config
                1 -> component.storedNetworkConfigProvider.get()?.let { config ->
                    RetrofitFactory
                        .createRetrofit(config.workerBaseUrl.trimEnd('/') + "/frappe/", ConfigInterceptor(config))
                        .create(FrappeApi::class.java)
                }
                // Returns null unless all three of worker_base_url, device_token and ntfy_topic
                // are stored. For example, prefs holding only a URL and a token give null, not a
                // partial config.
                2 -> run {
                    val prefs = component.prefsProvider.get()
                    val workerBaseUrl = prefs.getString("worker_base_url", null) ?: return@run null
                    val deviceToken = prefs.getString("device_token", null) ?: return@run null
                    val ntfyTopic = prefs.getString("ntfy_topic", null) ?: return@run null
                    // The elvis fallback repeats the default because getString is declared
                    // nullable even when a default is passed, and a stored null would otherwise
                    // reach NetworkConfig.
                    val ntfyBaseUrl = prefs.getString("ntfy_base_url", "https://ntfy.sh/")
                        ?: "https://ntfy.sh/"
                    NetworkConfig(workerBaseUrl, deviceToken, ntfyBaseUrl, ntfyTopic)
                }
                // Opens the preferences file altenex_prefs with AES-SIV for key names, which is
                // deterministic so the same name always maps to the same stored entry, and AES-GCM
                // for values.
                3 -> {
                    val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application)
                    // The master key is built on every call; MasterKey reuses the same keystore
                    // alias, so repeated builds open the same encrypted file.
                    val masterKey = MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    EncryptedSharedPreferences.create(
                        context,
                        "altenex_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    ) as EncryptedSharedPreferences
                }
                // Cases 4, 22 and 30 to 33 take no dependencies and are constructed directly.
                4 -> ConfigCheckHolder()
                5 -> SwitchingFactory(this, 1)
                // Opens the encrypted Room database, deriving the SQLCipher passphrase from a
                // value stored in the encrypted preferences of case 3.
                6 -> {
                    val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application)
                    val prefs = component.prefsProvider.get()
                    val stored = prefs.getString("db_passphrase", null)
                    val passphrase: ByteArray
                    if (stored != null) {
                        // Decodes the passphrase saved on an earlier start; it must match the
                        // bytes the database was first created with, or opening it fails.
                        passphrase = Base64.decode(stored, Base64.DEFAULT)
                    } else {
                        // First start: create a random passphrase and persist it
                        passphrase = ByteArray(32)
                        // Generates 32 random bytes on the first start only.
                        SecureRandom().nextBytes(passphrase)
                        val encoded = Base64.encodeToString(passphrase, Base64.DEFAULT)
                        // Uses commit rather than apply so the passphrase is on disk before the
                        // database is created. If the write were lost, the next start would
                        // generate a different passphrase and be unable to open the existing
                        // database.
                        prefs.edit().putString("db_passphrase", encoded).commit()
                    }
                    // The migrations chain schema versions 1 to 2, 2 to 3 and 3 to 4, so a
                    // database at any of those versions can be upgraded.
                    val database = Room.databaseBuilder(
                        context,
                        AppDatabase::class.java,
                        AppDatabase.DATABASE_NAME
                    )
                        .openHelperFactory(SupportOpenHelperFactory(passphrase.copyOf()))
                        .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4)
                        .build()
                    // Zeroes the local passphrase after build. The factory was given its own copy,
                    // so this does not touch the bytes the open-helper factory holds.
                    passphrase.fill(0)
                    database
                }
                7 -> SwitchingFactory(this, 2)
                // Unlike case 1, the worker URL is used as stored, without trimming or a /frappe/
                // suffix.
                8 -> component.storedNetworkConfigProvider.get()?.let { config ->
                    RetrofitFactory
                        .createRetrofit(config.workerBaseUrl, ConfigInterceptor(config))
                        .create(AlteNexApi::class.java)
                }
                9 -> KeywordSanitizer(
                    dao = AppComponent.keywordEntryDao(component),
                    prefs = component.prefsProvider.get(),
                    scope = component.scopeProvider.get()
                )
                // SupervisorJob keeps one failing child coroutine from cancelling the others
                // launched on this shared scope; the work runs on Dispatchers.Default.
                10 -> CoroutineScope(SupervisorJob() + Dispatchers.Default)
                11 -> SwitchingFactory(this, 3)
                12 -> Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                13 -> SwitchingFactory(this, 4)
                14 -> UpdateRepository(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application),
                    prefs = component.prefsProvider.get()
                )
                15 -> OkHttpClient()
                16 -> NetworkConfigProvider(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application),
                    prefs = component.prefsProvider.get()
                )
                17 -> SwitchingFactory(this, 5)
                18 -> ConnectivityObserver(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application)
                )
                // Reads databaseProvider, so the first offline-queue construction can trigger case
                // 6 and its passphrase setup.
                19 -> OfflineQueueRepository(
                    dao = component.databaseProvider.get().offlineQueueDao(),
                    moshi = component.moshiProvider.get(),
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application)
                )
                20 -> RemoteLogTree(
                    prefs = component.prefsProvider.get(),
                    sanitizer = component.keywordSanitizerProvider.get(),
                    scope = component.scopeProvider.get()
                )
                21 -> ReminderManager(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application),
                    reminderDao = component.reminderDao()
                )
                22 -> ContentChannel()
                23 -> UpdateInstaller(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application),
                    updateRepository = component.updateRepositoryProvider.get()
                )
                24 -> ChatHistoryRepository(
                    component.databaseProvider.get().chatMessageDao(),
                    component.databaseProvider.get().feedbackDao(),
                    component.keywordSanitizerProvider.get()
                )
                // DoubleCheck.lazy defers calling alteNexApiProvider until the engine first uses
                // it and then reuses that instance. This lets the engine be built before
                // enrollment without hitting the requireNotNull check.
                25 -> ToolCallEngine(
                    apiLazy = DoubleCheck.lazy<AlteNexApi>(component.alteNexApiProvider),
                    executor = component.toolExecutorProvider.get(),
                    registry = component.erpToolRegistryProvider.get(),
                    sanitizer = component.keywordSanitizerProvider.get(),
                    guidedModeManager = component.guidedModeManagerProvider.get(),
                    frustrationDetector = component.frustrationDetectorProvider.get()
                )
                // Turns a missing optional API into an IllegalArgumentException with this message
                // instead of injecting null.
                26 -> requireNotNull(component.optionalAlteNexApiProvider.get()) {
                    "AlteNexProxyApi requested before enrollment completed"
                }
                27 -> ToolExecutor(
                    registry = component.erpToolRegistryProvider.get(),
                    gate = component.confirmationGateProvider.get(),
                    sanitizer = component.keywordSanitizerProvider.get(),
                    offlineQueueRepository = component.offlineQueueRepositoryProvider.get(),
                    moshi = component.moshiProvider.get()
                )
                // The Frappe API is lazy for the same reason as in case 25; the other dependencies
                // are resolved immediately.
                28 -> ErpToolRegistry(
                    frappeApiLazy = DoubleCheck.lazy<FrappeApi>(component.frappeApiProvider),
                    moshi = component.moshiProvider.get(),
                    keywordEntryDao = AppComponent.keywordEntryDao(component),
                    photoRepository = component.photoStoreProvider.get(),
                    guidedModeManager = component.guidedModeManagerProvider.get(),
                    reminderManager = component.reminderManagerProvider.get(),
                    reminderDao = component.reminderDao()
                )
                // Same guard as case 26, applied to the optional Frappe API.
                29 -> requireNotNull(component.optionalFrappeApiProvider.get()) {
                    "FrappeApi requested before enrollment completed"
                }
                30 -> PhotoStore()
                31 -> GuidedModeManager()
                32 -> ConfirmationGate()
                33 -> FrustrationDetector()
                34 -> SpeechService(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application),
                    speechController = component.speechControllerProvider.get(),
                    player = component.proxyTtsEngineProvider.get(),
                    soundPlayer = component.soundPlayerProvider.get()
                )
                35 -> SpeechController(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application),
                    networkConfigProvider = component.networkConfigProvider.get()
                )
                // The API is fetched eagerly here, so building this engine needs the API binding
                // to succeed at construction time.
                36 -> ProxyTtsEngine(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application),
                    api = component.alteNexApiProvider.get(),
                    prefs = component.prefsProvider.get()
                )
                37 -> SoundPlayer(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application)
                )
                38 -> PhotoProcessor(
                    context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application)
                )
                else -> throw AssertionError(providerId)
            }
            // The cast is unchecked because of erasure. A caller whose T does not match the
            // binding gets a ClassCastException where it uses the value. A null from cases 1, 2 or
            // 8 passes through as null.
            return instance as T
        }

        // Any kind other than 0 selects this ViewModel group, where ids 0 to 2 are the only valid
        // values.
        val viewModel: ViewModel = when (providerId) {
            // Collects the assistant's full dependency set. The database is opened through
            // databaseProvider here even though the chat repository already reads it.
            0 -> AssistantViewModel(
                chatRepository = component.chatHistoryRepositoryProvider.get(),
                chatEngine = component.toolCallEngineProvider.get(),
                gate = component.confirmationGateProvider.get(),
                sanitizer = component.keywordSanitizerProvider.get(),
                voiceManager = component.speechServiceProvider.get(),
                photoRepository = component.photoStoreProvider.get(),
                photoProcessor = component.photoProcessorProvider.get(),
                sharedContentManager = component.contentChannelProvider.get(),
                soundManager = component.soundPlayerProvider.get(),
                prefs = component.prefsProvider.get(),
                feedbackDao = component.databaseProvider.get().feedbackDao(),
                frustrationDetector = component.frustrationDetectorProvider.get(),
                configCheckRepository = component.configCheckHolderProvider.get(),
                appContext = ApplicationContextModule_ProvideContextFactory.provideContext(component.application)
            )
            // Enrollment needs only the context and the encrypted preferences, so it can be built
            // before any network config exists.
            1 -> EnrollViewModel(
                context = ApplicationContextModule_ProvideContextFactory.provideContext(component.application),
                prefs = component.prefsProvider.get()
            )
            2 -> SettingsViewModel(
                component.databaseProvider.get().notificationRuleDao(),
                component.prefsProvider.get()
            )
            else -> throw AssertionError(providerId)
        }
        // The ViewModel is never null, but the cast to T is just as unchecked as the singleton
        // path.
        return viewModel as T
    }
}
