/*
 * Runs one deferred action chosen by the integer kind, casting the two untyped constructor values
 * to whatever that branch needs. The branches cover camera surface work (GL input and output
 * surfaces, surface release, preview requests), completing or cancelling futures for workers and
 * capture control, listener bookkeeping, constraint status broadcasting, and packing a barcode
 * scan into an activity result. The task keeps no state of its own: each branch reads or changes
 * only the objects passed in as target and arg. Callers must pair each kind with the matching
 * types, or run throws a ClassCastException. Any kind outside 0 to 28 falls to the
 * worker-cancellation branch.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.YuvImage
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import android.os.Looper
import android.util.ArrayMap
import android.util.Log
import android.util.LongSparseArray
import android.util.Size
import android.view.Surface

import androidx.lifecycle.LiveData
import androidx.work.ListenableWorker
import androidx.work.impl.workers.ConstraintTrackingWorker

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Random
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import app.activity.BackDispatcher
import app.activity.BackInvokerObserver
import app.activity.HostActivity
import app.assistant.ui.SseListener
import app.cache.EntryCache
import app.cache.EntryCacheHelper
import app.camera.control.CaptureCamera
import app.camera.control.CaptureControl
import app.camera.control.PendingOperation
import app.camera.control.PendingResultListener
import app.camera.control.ResultDispatcher
import app.camera.control.ResultListener
import app.camera.control.SessionUpdateWaiter
import app.camera.core.OutputEvent
import app.camera.core.RequestedSurface
import app.camera.dual.DualSurfaceReleaseCallback
import app.camera.dual.DualTextureProcessor
import app.camera.effects.CloseListener
import app.camera.gl.GlChecks
import app.camera.processing.GlSurfaceProcessor
import app.camera.processing.ProcessedOutput
import app.camera.processing.SnapshotRequest
import app.camera.processing.SurfaceReleaseCallback
import app.camera.processing.TransformationListener
import app.camera.view.CameraPreview
import app.camera.view.SurfaceViewHolder
import app.constraints.ConstraintListener
import app.constraints.status.ConstraintStatus
import app.constraints.status.MetStatus
import app.constraints.status.UnmetStatus
import app.constraints.tracking.StateTracker
import app.core.CursorColumns
import app.futures.CancelledMarker
import app.futures.SettableResultFuture
import app.futures.chain.FutureChains
import app.futures.completer.FutureCompleter
import app.futures.observable.ObservableFuture
import app.logging.CameraLog
import app.observable.LiveDataSource
import app.profile.AsyncHandlers
import app.profile.DelayedInstall
import app.scan.ScanResult
import app.scan.ScanSession
import app.scan.callback.ScanCallback
import app.scan.decode.MetadataType
import app.text.TypefaceTarget
import app.util.function.EventConsumer
import app.work.result.RetryResult
import app.work.runner.SerialTaskExecutor
import app.work.runner.WorkRunner
import app.work.worker.AsyncWorker

/**
 * Runs one of several deferred actions; [kind] selects the action and
 * [target] and [arg] are the values it works on.
 */
class DispatchTask(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val arg: Any?,
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // The casts in each branch are the contract for that kind; a mismatch shows up only when
        // the task runs, on whatever thread executes it.
        when (kind) {
            0 -> {
                val surface = target as TrackedSurface
                val stackTrace = arg as String
                try {
                    // get() blocks the running thread until the surface's termination future
                    // completes, so this branch waits rather than polls.
                    surface.terminationFuture.get()
                    // The total count is decremented once per terminated surface; the used count
                    // is only read for the log line.
                    surface.logCounts(
                        "Surface terminated",
                        TrackedSurface.totalCount.decrementAndGet(),
                        TrackedSurface.usedCount.get()
                    )
                } catch (e: Exception) {
                    // arg carries a stack trace string captured by the caller, so the log shows
                    // where the surface came from.
                    CameraLog.error(
                        "DeferrableSurface",
                        "Unexpected surface termination for $surface\nStack Trace:\n$stackTrace"
                    )
                    // Holding the surface lock while reading closed and useCount gives the message
                    // a consistent snapshot; the exception wraps the original cause and escapes
                    // run.
                    synchronized(surface.lock) {
                        throw IllegalArgumentException(
                            String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                surface, surface.closed, surface.useCount
                            ),
                            e
                        )
                    }
                }
            }
            // Detaches the observer from the source's LiveData, so the observer gets no further
            // values from it.
            1 -> ((target as LiveDataSource).liveData as LiveData<Any?>).removeObserver(arg as ActiveObserver)
            2 -> {
                val observer = target as ActiveObserver
                // The active flag is checked at delivery time, so values queued before the
                // observer was deactivated are dropped instead of delivered.
                if (observer.active.get()) {
                    val value = arg as ObservedValue
                    observer.callback.onNewData(value.value)
                }
            }
            3 -> {
                val listeners = target as List<ConstraintListener>
                val tracker = arg as StateTracker
                for (listener in listeners) {
                    // The current state is read again for each listener, so if the tracker changes
                    // during the loop, listeners can see different states.
                    val currentState = tracker.currentState
                    val rule = listener.rule
                    // A rule that reports the state as constrained means the constraint is unmet,
                    // and its reason travels with the status.
                    val status: ConstraintStatus = if (rule.isConstrained(currentState)) {
                        UnmetStatus(rule.reason())
                    } else {
                        MetStatus
                    }
                    // trySend does not suspend; if the channel is full or closed, the returned
                    // failure is ignored and that listener misses this status.
                    listener.scope.channel.trySend(status)
                }
            }
            4 -> {
                EntryCacheHelper.update(target as EntryCache, arg as LongSparseArray<*>)
            }
            5 -> {
                (target as TypefaceTarget).applyTypeface(arg as Typeface)
            }
            6 -> {
                val runner: WorkRunner = target as WorkRunner
                val settableFuture: SettableResultFuture<Any?> = arg as SettableResultFuture<Any?>
                // If the runner's result future already holds the cancel marker, startWork is
                // never called and the settable future is cancelled with interruption; otherwise
                // it mirrors the worker's future.
                if (runner.resultFuture.value !is CancelledMarker) {
                    settableFuture.setFuture(runner.worker.startWork())
                } else {
                    settableFuture.cancel(true)
                }
            }
            7 -> {
                val processor: GlSurfaceProcessor = target as GlSurfaceProcessor
                // The counter is raised before the GL checks, so an input whose checks fail is
                // still counted.
                processor.inputSurfaceCount++
                val renderer = processor.renderer
                // Both checks must pass, the renderer must be initialized and this must be its GL
                // thread, before a SurfaceTexture is bound to the renderer's texture name.
                GlChecks.checkInitState(renderer.initialized as AtomicBoolean, true)
                GlChecks.checkGlThread(renderer.glThread as Thread)
                val texture = SurfaceTexture(renderer.textureName)
                val request: RequestedSurface = arg as RequestedSurface
                // Producers write frames at the requested size, for example 1920x1080 buffers for
                // a 1920x1080 request.
                texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
                val surface = Surface(texture)
                val glExecutor = processor.glExecutor
                // The transformation listener is registered on the GL executor before the surface
                // is handed out.
                request.setTransformationInfoListener(glExecutor, TransformationListener(0, processor, request))
                // The release callback receives the texture and surface it must release once the
                // request is finished with them.
                request.provideSurface(surface, glExecutor, SurfaceReleaseCallback(processor, request, texture, surface))
                // Frame-available callbacks go to the processor on its GL handler, keeping frame
                // handling on the GL thread.
                texture.setOnFrameAvailableListener(processor, processor.glHandler)
            }
            8 -> {
                (target as GlSurfaceProcessor).pendingSnapshots.add(arg as SnapshotRequest)
            }
            9 -> {
                val processor: GlSurfaceProcessor = target as GlSurfaceProcessor
                val glExecutor = processor.glExecutor
                val output: ProcessedOutput = arg as ProcessedOutput
                // The output surface comes with a close listener tagged 1 for this processor; the
                // dual-texture branch uses tag 2.
                val surface = output.getSurface(glExecutor, CloseListener(1, processor, output))
                processor.renderer.registerOutputSurface(surface)
                // The output-to-surface map lets later code find the surface registered for each
                // output.
                processor.outputSurfaces.put(output, surface)
            }
            10 -> {
                // The consumer is read from the AtomicReference when the task runs, so whichever
                // consumer is set at that moment receives the event.
                val output = target as ProcessedOutput
                ((arg as AtomicReference<*>).get() as EventConsumer<Any?>).accept(OutputEvent(output))
            }
            11 -> {
                val processor: DualTextureProcessor = target as DualTextureProcessor
                processor.inputSurfaceCount++
                val request: RequestedSurface = arg as RequestedSurface
                // The primary flag picks which of the renderer's two texture names backs the new
                // surface.
                val isPrimary: Boolean = request.primary
                val renderer = processor.renderer
                GlChecks.checkInitState(renderer.initialized as AtomicBoolean, true)
                GlChecks.checkGlThread(renderer.glThread as Thread)
                val textureName = if (isPrimary) renderer.primaryTextureName else renderer.secondaryTextureName
                val texture = SurfaceTexture(textureName)
                val resolution: Size = request.resolution
                texture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(texture)
                request.provideSurface(surface, processor.glExecutor, DualSurfaceReleaseCallback(processor, texture, surface))
                // Both textures are stored, but only the secondary one registers a frame-available
                // listener, so frames on the primary surface do not call the processor by
                // themselves.
                if (request.primary) {
                    processor.primaryTexture = texture
                } else {
                    processor.secondaryTexture = texture
                    texture.setOnFrameAvailableListener(processor, processor.glHandler)
                }
            }
            12 -> {
                val processor: DualTextureProcessor = target as DualTextureProcessor
                val glExecutor = processor.glExecutor
                val output: ProcessedOutput = arg as ProcessedOutput
                // Same output registration as the single-texture processor, with close listener
                // tag 2.
                val surface = output.getSurface(glExecutor, CloseListener(2, processor, output))
                processor.renderer.registerOutputSurface(surface)
                processor.outputSurfaces.put(output, surface)
            }
            13 -> {
                val constraintTrackingWorker: ConstraintTrackingWorker =
                    target as ConstraintTrackingWorker
                val listenableFuture: ObservableFuture<ListenableWorker.Result> =
                    arg as ObservableFuture<ListenableWorker.Result>
                // The check and the set happen under the worker's lock, so the constraint flag
                // cannot change between reading it and completing the future.
                synchronized(constraintTrackingWorker.lock) {
                    // Unmet constraints complete the future with a retry result; otherwise it
                    // follows the delegate worker's future.
                    if (constraintTrackingWorker.areConstraintsUnmet) {
                        constraintTrackingWorker.future.set(RetryResult())
                    } else {
                        constraintTrackingWorker.future.setFuture(listenableFuture)
                    }
                }
            }
            14 -> {
                val adapter: SurfaceProviderAdapter = target as SurfaceProviderAdapter
                (adapter.view as CameraPreview).surfaceProvider.onSurfaceRequested(arg as RequestedSurface)
            }
            15 -> {
                val holder: SurfaceViewHolder = target as SurfaceViewHolder
                val current = holder.currentRequest
                // The identity check clears state only when the finished request is still the
                // current one, so a newer request is left in place.
                if (current != null && current === arg as RequestedSurface) {
                    holder.currentRequest = null
                    holder.targetSize = null
                }
                // The idle listener fires once and is then cleared, whether or not the request
                // matched.
                val idleListener = holder.idleListener
                if (idleListener != null) {
                    idleListener.onIdle()
                    holder.idleListener = null
                }
            }
            16 -> {
                val runnable: Runnable = target as Runnable
                val executor: SerialTaskExecutor = arg as SerialTaskExecutor
                // The finally block schedules the next queued task even if this one throws, so the
                // serial queue keeps moving while the exception still propagates.
                try {
                    runnable.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            17 -> {
                val activity = target as HostActivity
                val dispatcher = arg as BackDispatcher
                // The observer ties the back dispatcher to the activity's lifecycle; only the
                // activity and dispatcher are needed here.
                activity.lifecycleRegistry.addObserver(BackInvokerObserver(dispatcher, activity))
            }
            18 -> {
                val handler: Handler = AsyncHandlers.createAsync(Looper.getMainLooper())
                // Math.max(1000, 1) is 1000, so nextInt returns 0 to 999 and the delay is 5000 to
                // 5999 ms; for example, 250 gives 5250 ms.
                val nextInt = Random().nextInt(Math.max(1000, 1))
                val context = arg as Context
                handler.postDelayed(DelayedInstall(context, 0), (nextInt + 5000).toLong())
            }
            19 -> {
                val control: CaptureControl = target as CaptureControl
                // The session config update returns an id, and a waiter for that id supplies the
                // future whose result is passed into the completer.
                val sessionId = control.updateSessionConfig()
                val future = SseListener.getFuture(SessionUpdateWaiter(control, sessionId))
                val executor = CursorColumns.directExecutor()
                // With a direct executor, propagation runs on whichever thread completes the
                // future.
                FutureChains.propagate(true, future, arg as FutureCompleter<Any?>, executor)
            }
            20 -> {
                val captureCallbacks = (target as CaptureControl).captureCallbacks
                val callbacks = captureCallbacks.callbacks as HashSet<Any?>
                val callback = arg as SessionCaptureCallback
                // The callback is removed from both the set and the executor map, so neither keeps
                // a reference to it.
                callbacks.remove(callback)
                (captureCallbacks.callbackExecutors as ArrayMap<Any?, Any?>).remove(callback)
            }
            21 -> {
                val dispatcher: ResultDispatcher = target as ResultDispatcher
                val handled = HashSet<ResultListener>()
                // Listeners that return true are collected and removed after the loop, which
                // avoids changing the set while iterating; each such listener is one-shot.
                val listeners = dispatcher.resultListeners as HashSet<ResultListener>
                val it = listeners.iterator()
                while (it.hasNext()) {
                    val listener: ResultListener = it.next()
                    if (listener.onCaptureResult(arg as TotalCaptureResult)) {
                        handled.add(listener)
                    }
                }
                if (!handled.isEmpty()) {
                    // Only listeners that reported handling this result are dropped; the others
                    // stay for later results.
                    listeners.removeAll(handled)
                }
            }
            22 -> {
                (target as Surface).release()
                (arg as SurfaceTexture).release()
            }
            23 -> {
                val camera = target as CaptureCamera
                val meteringSession = camera.meteringSession
                val completer = arg as FutureCompleter<Any?>
                // With no metering session there is nothing to look up, so the completer gets
                // false.
                if (meteringSession == null) {
                    completer.set(java.lang.Boolean.FALSE)
                } else {
                    val meteringId = CaptureCamera.meteringId(meteringSession)
                    // Otherwise the answer is whether the attach state reports the metering
                    // session's id as attached.
                    completer.set(camera.attachState.isAttached(meteringId))
                }
            }
            24 -> {
                val camera: CaptureCamera = target as CaptureCamera
                val useCaseId: String = arg as String
                // The use case is marked inactive, and its entry is removed only if it is also not
                // attached; an attached but inactive use case keeps its entry.
                camera.debugLog("Use case $useCaseId INACTIVE", null)
                val states = camera.attachState.states as LinkedHashMap<Any?, Any?>
                if (states.containsKey(useCaseId)) {
                    val state: UseCaseState = states.get(useCaseId) as UseCaseState
                    state.active = false
                    if (!state.attached) {
                        states.remove(useCaseId)
                    }
                }
                // The session config is refreshed even when the id was not tracked.
                camera.refreshSessionConfig()
            }
            25 -> {
                (target as UpdateReceiver).receive(arg as Update)
            }
            26 -> {
                ((target as CaptureControl).sessionCallback.resultListeners as HashSet<Any?>)
                    .remove(arg as PendingResultListener)
            }
            27 -> {
                (target as PendingOperation).execute(arg as FutureCompleter<Any?>)
            }
            28 -> {
                val session = (target as ScanCallback).session as ScanSession
                val returnImage = session.returnBarcodeImage
                val scanResult = arg as ScanResult
                val activity: Activity = session.activity
                var imagePath: String? = null
                // The image work runs only when the session asked for the barcode image.
                if (returnImage) {
                    val source = scanResult.source
                    val image = source.image
                    val rect = Rect(0, 0, image.width, image.height)
                    val yuvImage = YuvImage(image.data, source.imageFormat, image.width, image.height, null)
                    val stream = ByteArrayOutputStream()
                    // The YUV frame is compressed to JPEG at quality 90, then decoded with a
                    // sample size of 2, which halves each dimension; for example, 1280x720 becomes
                    // 640x360.
                    yuvImage.compressToJpeg(rect, 90, stream)
                    val bytes = stream.toByteArray()
                    val options = BitmapFactory.Options()
                    options.inSampleSize = 2
                    var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    val rotation = source.rotation
                    // A nonzero rotation produces a rotated copy; at 90 degrees, width and height
                    // swap.
                    if (rotation != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        bitmap = Bitmap.createBitmap(
                            bitmap,
                            0, 0, bitmap.width, bitmap.height,
                            matrix, false
                        )
                    }
                    try {
                        // The image is written to a temporary file in the cache dir; on
                        // IOException the path stays null and the result is still returned, only
                        // without an image path.
                        val file = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir)
                        val fileStream = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream)
                        fileStream.close()
                        imagePath = file.absolutePath
                    } catch (e1: IOException) {
                        Log.w("j", "Unable to create temporary file and store bitmap! $e1")
                    }
                }
                // The result intent carries the decoded text and format under fixed extra keys.
                val intent = Intent("com.google.zxing.client.android.SCAN")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                intent.putExtra("SCAN_RESULT", scanResult.result.text)
                val decoded = scanResult.result
                intent.putExtra("SCAN_RESULT_FORMAT", decoded.format.toString())
                val rawBytes = decoded.rawBytes
                // Raw bytes are added only when present and non-empty.
                if (rawBytes != null && rawBytes.size > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes)
                }
                val metadata = decoded.metadata as Map<Any?, Any?>?
                if (metadata != null) {
                    // Each metadata entry is optional and added only when present.
                    if (metadata.containsKey(MetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra(
                            "SCAN_RESULT_UPC_EAN_EXTENSION",
                            metadata[MetadataType.UPC_EAN_EXTENSION]!!.toString()
                        )
                    }
                    val orientation = metadata[MetadataType.ORIENTATION] as Number?
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.toInt())
                    }
                    val errorCorrectionLevel = metadata[MetadataType.ERROR_CORRECTION_LEVEL] as String?
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel)
                    }
                    val byteSegments = metadata[MetadataType.BYTE_SEGMENTS] as Iterable<ByteArray>?
                    if (byteSegments != null) {
                        // Byte segments are numbered from 0 in iteration order; two segments
                        // become keys ending in _0 and _1.
                        var segmentIndex = 0
                        for (byteSegment in byteSegments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_$segmentIndex", byteSegment)
                            segmentIndex++
                        }
                    }
                }
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath)
                }
                // The result is set before closeAndFinish so it is in place when the activity
                // finishes.
                activity.setResult(Activity.RESULT_OK, intent)
                session.closeAndFinish()
            }
            else -> {
                // Any other kind lands here: the observable future is cancelled with interruption
                // if the worker's result future holds the cancel marker; otherwise nothing
                // happens.
                val worker = target as AsyncWorker
                val future: Future<*> = arg as ObservableFuture<*>
                if (worker.resultFuture.value is CancelledMarker) {
                    future.cancel(true)
                }
            }
        }
    }
}
