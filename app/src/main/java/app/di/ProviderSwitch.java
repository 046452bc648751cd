package app.di;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

/** A worker's assisted factory, as {@link androidx.hilt.work.HiltWorkerFactory} calls it. */
public interface ProviderSwitch extends WorkerAssistedFactory<ListenableWorker> {
}
