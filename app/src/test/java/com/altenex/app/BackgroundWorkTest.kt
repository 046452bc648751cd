/*
 * Runs the app's background workers one at a time through the app's own worker factory, against
 * StandInBackend and its ERP. Each test first cancels the app's scheduled work and re-plants the
 * app's remote log tree, so only the test's runs and log calls count. Enrollment is three
 * preference values plus a registered device token. Without it, the workers still succeed but send
 * nothing. The tests check the queue records, gap rows, notifications, log entries and crash
 * reports that result, and they read backend.requests to count what was sent.
 */
package com.altenex.app

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.background.ConfigCheckItem
import app.di.AppComponent
import backend.StandInBackend
import com.altenex.app.data.local.entity.DataGapEntity
import com.altenex.app.data.local.entity.KeywordEntryEntity
import com.altenex.app.data.local.entity.OfflineQueueEntity
import com.altenex.app.worker.ConfigCheckWorker
import com.altenex.app.worker.DataGapWorker
import com.altenex.app.worker.OfflineQueueDrainWorker
import com.altenex.app.worker.WeeklySummaryWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import timber.log.Timber
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** The background workers, built by the app's worker factory, against the stand-in backend and ERP. */
@RunWith(AndroidJUnit4::class)
class BackgroundWorkTest {
    private val backend = StandInBackend()
    /**
     * Getters, not stored values, so each access reads the current application and its component.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    private val component get() = app.generatedComponent() as AppComponent
    private val db get() = component.databaseProvider.get()

    @Before
    fun stopScheduledWork() {
        // The app's own schedule would run the same workers alongside the test's.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Earlier tests' apps planted their log trees in the same JVM.
        Timber.uprootAll()
        // The app's remote log tree is planted again, so Timber calls made in these tests take the
        // app's log path to the backend.
        Timber.plant(app.remoteLogTree)
    }

    /**
     * Polls every 50 ms for up to 10 s, then asserts once more, so a timeout fails the test
     * instead of passing silently.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @After
    fun stop() = backend.close()

    /**
     * The URL can be overridden so a test can point the app at an address that refuses or drops
     * connections.
     */
    private fun enroll(url: String = backend.url) {
        backend.deviceTokens += "device-token"
        component.prefsProvider.get().edit().putString("worker_base_url", url)
            .putString("device_token", "device-token").putString("ntfy_topic", "t").commit()
    }

    /**
     * Builds the given worker with the app's factory and blocks on startWork() until it returns
     * its Result.
     */
    private fun run(worker: Class<out ListenableWorker>): ListenableWorker.Result =
        TestListenableWorkerBuilder.from(app, worker).setWorkerFactory(app.workManagerConfiguration.workerFactory)
            .build().startWork().get()

    /**
     * A queued update that sets a Job Card's status, keyed "key-<id>" for idempotency and due at
     * once (nextRetryAt 0).
     */
    private fun queued(id: String, docName: String, retryCount: Int = 0) = OfflineQueueEntity(
        id, "update", "Job Card", docName, """{"status":"Work In Progress"}""", "key-$id",
        retryCount = retryCount, nextRetryAt = 0, errorMessage = null,
    )

    @Test
    fun drainReplaysQueuedWritesAndFailsRejectedOnesForGood() = runBlocking {
        enroll()
        val dao = db.offlineQueueDao()
        // JC-0001 exists in the backend's ERP; JC-9999 does not, so its PUT is rejected.
        dao.enqueue(queued("ok", "JC-0001"))
        dao.enqueue(queued("missing", "JC-9999"))
        assertEquals(ListenableWorker.Result.success(), run(OfflineQueueDrainWorker::class.java))
        assertEquals("Work In Progress", backend.erp.docs["Job Card"]!!["JC-0001"]!!["status"])
        assertNull(dao.findByIdempotencyKey("key-ok")) // done, then pruned
        assertEquals("failed", dao.findByIdempotencyKey("key-missing")?.status)
        // A 404 is final: the next drain does not send it again.
        run(OfflineQueueDrainWorker::class.java)
        // Two drains, one PUT for the rejected document: a failed record is not picked up again.
        assertEquals(1, backend.requests.count { it == "PUT /frappe/api/resource/Job Card/JC-9999" })
    }

    @Test
    fun aReconnectSchedulesADrain() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The app registers its network callback asynchronously; the test waits for it before
        // faking events.
        waitUntil { connectivity.networkCallbacks.isNotEmpty() }
        val network = ShadowNetwork.newInstance(1)
        connectivity.setDefaultNetworkActive(false)
        // A lost network must first flip the observer's state to false, so the later onAvailable
        // counts as a reconnect.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        waitUntil { !app.connectivityObserver.state.value }
        connectivity.setDefaultNetworkActive(true)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        // The reconnect enqueues the unique "offline_queue_drain" work; its existence is all that
        // is checked.
        waitUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork("offline_queue_drain").get().isNotEmpty() }
    }

    @Test
    fun drainRetriesNetworkErrorsWithBackoffUntilMaxRetries() = runBlocking {
        // Port 1 on localhost refuses the connection, which gives a network error and not an HTTP
        // rejection.
        enroll("http://localhost:1/")
        val dao = db.offlineQueueDao()
        dao.enqueue(queued("retry", "JC-0001", retryCount = 1))
        // A record at retryCount 5 is past the limit: this failure marks it failed instead of
        // scheduling it again.
        dao.enqueue(queued("spent", "JC-0001", retryCount = 5))
        val before = System.currentTimeMillis()
        assertEquals(ListenableWorker.Result.success(), run(OfflineQueueDrainWorker::class.java))
        val retried = dao.findByIdempotencyKey("key-retry")!!
        assertEquals("pending", retried.status)
        // retryCount goes 1 to 2. The next try comes 5 min × 2^1 = 600,000 ms later. The window
        // allows up to 60 s for the run itself.
        assertEquals(2, retried.retryCount)
        // 5 min * 2^1 after the failure.
        assertTrue(retried.nextRetryAt - before in 600_000L..600_000L + 60_000L)
        assertEquals("failed", dao.findByIdempotencyKey("key-spent")?.status)
        // Nothing is due now: the retried record waits ten minutes and the spent one is failed.
        assertEquals(emptyList<OfflineQueueEntity>(), dao.getDue(System.currentTimeMillis()))
    }

    @Test
    fun dataGapScanStoresTheGapsOfTheErpsDocuments() = runBlocking {
        // Startup schedules the unique "data_gap_scan" work exactly once, before any enrollment.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("data_gap_scan").get().size)
        enroll()
        assertEquals(ListenableWorker.Result.success(), run(DataGapWorker::class.java))
        // Rows are reduced to (docType, docName, fieldName), so messages and ids do not affect the
        // comparison.
        val gaps = db.dataGapDao().observePending().first().map { Triple(it.docType, it.docName, it.fieldName) }.toSet()
        assertEquals(
            setOf(
                Triple("Purchase Invoice", "PINV-0001", "due_date"), Triple("Sales Invoice", "SINV-0001", "due_date"),
                Triple("Purchase Order", "PO-0001", "schedule_date"), Triple("Sales Order", "SO-0001", "delivery_date"),
                Triple("Bin", "BIN-002", "actual_qty"), Triple("Purchase Invoice", "PINV-0001", "docstatus"),
                Triple("Payment Entry", "PE-0001", "unallocated_amount"),
            ),
            gaps,
        )
        // A second scan finds the same gaps and adds none.
        run(DataGapWorker::class.java)
        // The count stays at 7 after the second scan, so rows already stored are not inserted
        // again.
        assertEquals(7, db.dataGapDao().observePendingCount().first())
    }

    @Test
    fun configCheckHandsTheFirstFailedAuditCheckToTheChat() {
        val pending = component.configCheckHolderProvider.get().state
        // Not enrolled: the worker succeeds without handing anything to the chat.
        assertEquals(ListenableWorker.Result.success(), run(ConfigCheckWorker::class.java)) // not enrolled
        assertNull(pending.value)
        enroll()
        assertEquals(ListenableWorker.Result.success(), run(ConfigCheckWorker::class.java))
        // The holder gets the first failing audit item whole: title, area, severity, the check to
        // run and the advice.
        assertEquals(
            ConfigCheckItem(
                "Negative stock allowed", "stock", "WARNING", "Read Stock Settings and check that allow_negative_stock is 0.",
                "Turn off Allow Negative Stock in Stock Settings.",
            ),
            pending.value,
        )
    }

    @Test
    fun weeklySummaryNotifiesOfOpenGapsAndQueuedWrites() = runBlocking {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        run(WeeklySummaryWorker::class.java)
        // With no open gaps and an empty queue, no summary is posted.
        assertEquals(0, notifications.size()) // nothing open
        db.dataGapDao().insertIfNew(DataGapEntity("g1", "Bin", "BIN-002", "actual_qty", "Negative stock: ITEM-002 in Stores (-4.0)", "critical", "pending", null, null))
        db.offlineQueueDao().enqueue(queued("q1", "JC-0001"))
        assertEquals(ListenableWorker.Result.success(), run(WeeklySummaryWorker::class.java))
        val text = notifications.getNotification(WeeklySummaryWorker.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
        // One critical gap and one queued write give a count line, a bullet per gap, and a queue
        // line, joined by newlines.
        assertEquals("1 data gap(s) to review (1 critical)\n• Negative stock: ITEM-002 in Stores (-4.0)\n1 ERP write(s) waiting to be sent", text.toString())
    }

    @Test
    fun warningsAndErrorsReachTheBackendsLogsSanitizedAtMostTheNewest200() = runBlocking {
        AppComponent.keywordEntryDao(component).insert(KeywordEntryEntity("k", "Acme Corp", "CUSTOMER_1", "customer", serverVersion = 1))
        // The sanitizer loads keywords asynchronously; logging before it knows "Acme Corp" would
        // send the name unmasked.
        waitUntil { component.keywordSanitizerProvider.get().sanitize("Acme Corp") == "CUSTOMER_1" }
        // Not enrolled: the entries stay buffered, the oldest dropped past 200.
        repeat(205) { Timber.w("warning %d", it) }
        // INFO is below the level that is buffered, so it never counts toward the 200.
        Timber.i("info is not sent")
        enroll()
        Timber.e("Order for Acme Corp failed") // an ERROR flushes at once
        waitUntil { backend.logEntries.isNotEmpty() }
        assertEquals(200, backend.logEntries.size)
        assertEquals("warning 6", backend.logEntries.first()["message"])
        val error = backend.logEntries.last()
        // The error arrives last, with the keyword replaced by its placeholder and tagged with the
        // device token.
        assertEquals(listOf("ERROR", "Order for CUSTOMER_1 failed", "device-token"), listOf(error["level"], error["message"], error["token"]))
    }

    @Test
    fun aFailedFlushDoesNotSendAgainAtOnce() {
        // Port 0 picks a free port on loopback; the server accepts and closes at once, so every
        // flush fails.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val connections = AtomicInteger()
        // Each accepted connection is counted and closed; the daemon thread ends when close()
        // makes accept() throw.
        thread(isDaemon = true) { runCatching { while (true) server.accept().use { connections.incrementAndGet() } } }
        enroll("http://127.0.0.1:${server.localPort}/")
        Timber.e("boom")
        // Two seconds leave room for a flush that repeated at once to show up in the count.
        Thread.sleep(2_000)
        server.close()
        // One flush (OkHttp may retry its connection once), not one after another.
        assertTrue(connections.get() in 1..2)
    }

    @Test
    fun anUncaughtExceptionReachesTheCrashEndpoint() {
        enroll() // the handler is installed once enrollment stores the backend's URL
        // join() waits until the thread has died from the exception, so the handler has posted its
        // report before the assertions.
        thread { throw IllegalStateException("boom") }.join()
        val report = backend.crashReports.single()
        // The report names the exception class, its message and the app's package as app_id.
        assertEquals(listOf("java.lang.IllegalStateException", "boom", app.packageName), listOf(report["exception"], report["message"], report["app_id"]))
    }
}
