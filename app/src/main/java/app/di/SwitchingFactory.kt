/*
 * Creates the app's background workers on request. create switches on which, builds the matching
 * worker from the given context and parameters, and takes the rest from the component behind
 * provider. Scoped bindings give every worker the same database, Moshi, HTTP client and holders,
 * while the optional API providers are unscoped and resolve again for each new worker. A which
 * outside 0 to 5 throws AssertionError.
 */
package app.di

import android.content.Context
import androidx.hilt.work.WorkerAssistedFactory
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.update.UpdateCheckWorker
import com.altenex.app.worker.ConfigCheckWorker
import com.altenex.app.worker.DataGapWorker
import com.altenex.app.worker.KeywordSyncWorker
import com.altenex.app.worker.OfflineQueueDrainWorker
import com.altenex.app.worker.WeeklySummaryWorker

/**
 * The six workers' assisted factories: [which] 0 config check, 1 data gaps, 2 keyword sync,
 * 3 offline-queue drain, 4 update check, 5 weekly summary (the order of the worker map's keys).
 */
class SwitchingFactory(private val provider: SwitchingProvider<*>, private val which: Int) : WorkerAssistedFactory<ListenableWorker> {
    override fun create(context: Context, params: WorkerParameters): ListenableWorker {
        val component = provider.component
        return when (which) {
            // Shares the one ConfigCheckHolder instance with every other user of
            // configCheckHolderProvider.
            0 -> ConfigCheckWorker(context, params, component.optionalFrappeApiProvider.get(), component.configCheckHolderProvider.get())
            1 -> DataGapWorker(context, params, component.optionalFrappeApiProvider.get(), component.databaseProvider.get().dataGapDao())
            2 -> KeywordSyncWorker(context, params, component.optionalAlteNexApiProvider.get(), AppComponent.keywordEntryDao(component))
            3 -> OfflineQueueDrainWorker(
                context, params, component.optionalFrappeApiProvider.get(),
                component.databaseProvider.get().offlineQueueDao(), component.moshiProvider.get(),
            )
            4 -> UpdateCheckWorker(
                context, params, component.updateRepositoryProvider.get(),
                component.okHttpClientProvider.get(), component.networkConfigProvider.get(),
            )
            // Both DAOs come from the same cached database.
            5 -> WeeklySummaryWorker(
                context, params, component.databaseProvider.get().dataGapDao(), component.databaseProvider.get().offlineQueueDao(),
            )
            else -> throw AssertionError(which)
        }
    }
}
