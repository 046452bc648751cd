package app.di;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

/** A worker's assisted factory, as {@link app.worker.MapWorkerFactory} calls it. */
public interface ProviderSwitch extends WorkerAssistedFactory<ListenableWorker> {
}
