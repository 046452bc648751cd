package app.worker;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import androidx.hilt.work.WorkerAssistedFactory;

import java.util.Map;

import javax.inject.Provider;

/**
 * Creates workers from providers keyed by fully qualified worker class name. An unknown name
 * returns null, so WorkManager falls back to its default factory.
 */
public final class MapWorkerFactory extends WorkerFactory {

    public final Map<String, Provider<WorkerAssistedFactory<? extends ListenableWorker>>> providers;

    public MapWorkerFactory(Map<String, Provider<WorkerAssistedFactory<? extends ListenableWorker>>> providers) {
        this.providers = providers;
    }

    @Override
    public final ListenableWorker createWorker(
            Context context, String workerClassName, WorkerParameters workerParameters) {
        Provider<WorkerAssistedFactory<? extends ListenableWorker>> provider = providers.get(workerClassName);
        if (provider == null) return null;
        return provider.get().create(context, workerParameters);
    }
}
