/*
 * Opens AppDatabase through Room with SQLCipher's SupportOpenHelperFactory and the three
 * migrations, then checks that each DAO's queries round-trip against a real file. The database is
 * built lazily from name, so a test that changes name before first use opens a different file, and
 * close() shuts it after each test. Most tests insert rows and read them back. The migration test
 * first writes a version-1 file with the plain framework helper, closes it, and lets Room upgrade
 * it when db is first used.
 */
package com.altenex.app.data.local

import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import com.altenex.app.data.local.entity.ChatMessageEntity
import com.altenex.app.data.local.entity.ConfigAuditResultEntity
import com.altenex.app.data.local.entity.DataGapEntity
import com.altenex.app.data.local.entity.FeedbackEntity
import com.altenex.app.data.local.entity.KeywordEntryEntity
import com.altenex.app.data.local.entity.NotificationRuleEntity
import com.altenex.app.data.local.entity.OfflineQueueEntity
import com.altenex.app.data.local.entity.ReminderEntity
import database.AppDatabaseCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room database built as SwitchingProvider builds it; each DAO's operations round-trip. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    // The Application has already opened altenex.db at start, so each test opens a file of its own.
    private var name = "test.db"
    /**
     * Built on first access, after name has its final value for the test.
     */
    private val db: AppDatabase by lazy {
        Room.databaseBuilder(context, AppDatabase::class.java, name)
            .openHelperFactory(SupportOpenHelperFactory(ByteArray(32) { it.toByte() }))
            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4)
            .build()
    }

    @After
    fun close() = db.close()

    private fun message(id: String, at: Long) =
        ChatMessageEntity(id, "user", "text $id", null, null, null, timestamp = at, sessionId = "s1")

    @Test
    fun chatHistoryAndFeedbackRoundTripAndFlowReEmits() = runBlocking {
        val dao = db.chatMessageDao()
        // Unlimited capacity, so the collector never waits on send while the test reads.
        val seen = Channel<List<ChatMessageEntity>>(Channel.UNLIMITED)
        // Room's flow emits the current query result first, so the first list received is empty;
        // each later change re-runs the query.
        val job = launch(Dispatchers.Default) { dao.observeAll().collect { seen.send(it) } }
        assertEquals(emptyList<ChatMessageEntity>(), withTimeout(5000) { seen.receive() })
        dao.insert(message("a", 2000))
        assertEquals(listOf("a"), withTimeout(5000) { seen.receive() }.map { it.id })
        // Cancelled before the next writes, so their emissions are never read.
        job.cancel()
        dao.insertAll(listOf(message("b", 1000), message("c", 3000).copy(sessionId = "s2", isConfirmedWrite = true)))
        // Only session s1, oldest first: b at 1000 comes before a at 2000.
        assertEquals(listOf("b", "a"), dao.getBySession("s1").map { it.id })
        // The newest row, c at 3000, comes back field for field, isConfirmedWrite included.
        assertEquals(message("c", 3000).copy(sessionId = "s2", isConfirmedWrite = true), dao.getRecent(1).single())
        // The cutoff 1500 removes b (1000); a (2000) stays.
        dao.deleteOlderThan(1500)
        dao.deleteById("c")
        assertEquals(listOf("a"), dao.getRecent(10).map { it.id })

        val feedback = db.feedbackDao()
        feedback.upsert(FeedbackEntity("a", "up", sessionId = "s1"))
        // Same message id, so the second upsert replaces the first, leaving one row that now reads
        // down.
        feedback.upsert(FeedbackEntity("a", "down", sessionId = "s1"))
        assertEquals("down", feedback.getFeedback("a"))
        assertNull(feedback.getFeedback("b"))
        // One negative row for s1 remains after the replacement.
        assertEquals(1, feedback.countNegativeBySession("s1"))
    }

    @Test
    fun keywordsRoundTrip() = runBlocking {
        val dao = db.keywordEntryDao()
        // A local entry with serverVersion -1 sits beside server entries 3 and 5; the max is 5.
        dao.insert(KeywordEntryEntity("local", "Acme Ltd", "CLIENT_A", "customer", serverVersion = -1L))
        dao.insertAll(listOf(KeywordEntryEntity("s1", "Widget", "ITEM_1", "item", serverVersion = 3L),
            KeywordEntryEntity("s2", "Gadget", "ITEM_2", "item", serverVersion = 5L)))
        assertEquals(5L, dao.getMaxServerVersion())
        assertEquals("s1", dao.findByCodeword("ITEM_1")?.id)
        assertEquals("CLIENT_A", dao.findByRealWord("Acme Ltd")?.codeword)
        dao.softDelete("s2")
        // Soft-deleted entries no longer match lookups or count as active.
        assertNull(dao.findByCodeword("ITEM_2"))
        assertEquals(setOf("local", "s1"), dao.observeActiveEntries().first().map { it.id }.toSet())
        // Removes server entries whose ids are not listed: s1 goes, the local entry stays, and s2
        // is already inactive.
        dao.deleteServerEntriesNotInList(listOf("s2"))
        assertEquals(listOf("local"), dao.getActiveEntries().map { it.id })
        dao.deleteAllServerEntries()
        // No server version is left to count once the server entries are gone.
        assertNull(dao.getMaxServerVersion())
        dao.deleteAll()
        assertEquals(emptyList<KeywordEntryEntity>(), dao.getActiveEntries())
    }

    @Test
    fun remindersRoundTrip() = runBlocking {
        val dao = db.reminderDao()
        dao.insert(ReminderEntity("t", "Call supplier", "time", 5000L, null, "PO-1"))
        dao.insert(ReminderEntity("e", "Check stock", "event", null, "on_submit", null))
        // t is timed (5000) and e waits for on_submit, so each pending query sees only its own
        // kind.
        assertEquals(listOf("t"), dao.getPendingTimeReminders().map { it.id })
        assertEquals(listOf("e"), dao.getPendingForEvent("on_submit").map { it.id })
        dao.acknowledge("t")
        assertEquals(true, dao.getById("t")?.isAcknowledged)
        // Acknowledging t takes it out of the pending lists.
        assertEquals(listOf("e"), dao.getPending().map { it.id })
        assertEquals(listOf("e"), dao.observePending().first().map { it.id })
        // deleteDone removes the acknowledged t; e is deleted by id.
        dao.deleteDone()
        dao.deleteById("e")
        assertNull(dao.getById("t"))
        assertNull(dao.getById("e"))
    }

    @Test
    fun dataGapsRoundTrip() = runBlocking {
        val dao = db.dataGapDao()
        dao.insertIfNew(DataGapEntity("g1", "Item", "ITEM-1", "weight", "No weight", "warning", "pending", null, null, 1000))
        dao.insertIfNew(DataGapEntity("g2", "Item", "ITEM-2", "uom", "No UOM", "warning", "probe_later", null, 2000, 1000))
        assertEquals("g1", dao.findExisting("Item", "ITEM-1", "weight")?.id)
        // Only g1 starts out pending; g2 is probe_later.
        assertEquals(1, dao.observePendingCount().first())
        // g2's time of 2000 is due by 3000, so it is returned to pending.
        dao.reactivateDue(3000)
        assertEquals(setOf("g1", "g2"), dao.observePending().first().map { it.id }.toSet())
        // Dismissing g1 stores the reason and drops it from the pending list.
        dao.updateStatus("g1", "dismissed", "not needed")
        assertEquals("not needed", dao.findExisting("Item", "ITEM-1", "weight")?.dismissedReason)
        assertEquals(listOf("g2"), dao.observePending().first().map { it.id })
        // With cutoff 1500, g2 (created at 1000) is removed.
        dao.pruneOld(1500)
        assertNull(dao.findExisting("Item", "ITEM-2", "uom"))
    }

    @Test
    fun offlineQueueRoundTrip() = runBlocking {
        val dao = db.offlineQueueDao()
        val op = OfflineQueueEntity("q1", "create", "ToDo", null, "{}", "key-1", nextRetryAt = 0, errorMessage = null, createdAt = 0)
        dao.enqueue(op)
        // An enqueue with an existing id leaves the first row unchanged, as getDue shows.
        dao.enqueue(op.copy(payload = "changed"))
        assertEquals(listOf(op), dao.getDue(10))
        // While in flight, the op is still counted as pending but is no longer due.
        dao.markInFlight("q1")
        assertEquals(1, dao.observePendingCount().first())
        assertEquals(emptyList<OfflineQueueEntity>(), dao.getDue(10))
        dao.resetStaleInFlight(10)
        dao.markRetry("q1", 50, "timeout")
        // After the stale in-flight reset and a retry, the row equals op with one retry, the new
        // time and message, and op's original status.
        assertEquals(op.copy(retryCount = 1, nextRetryAt = 50, errorMessage = "timeout"), dao.findByIdempotencyKey("key-1"))
        dao.markFailed("q1", null)
        assertEquals("failed", dao.findByIdempotencyKey("key-1")?.status)
        dao.markDone("q1")
        assertEquals("done", dao.findByIdempotencyKey("key-1")?.status)
        // Done rows leave the pending count; pruneDone then deletes them.
        assertEquals(0, dao.observePendingCount().first())
        dao.pruneDone()
        assertNull(dao.findByIdempotencyKey("key-1"))
    }

    @Test
    fun notificationRulesAndConfigAuditRoundTrip() = runBlocking {
        val rules = db.notificationRuleDao()
        rules.insert(NotificationRuleEntity("r1", "Sales Order", "on_submit", null))
        rules.insert(NotificationRuleEntity("r2", "Sales Order", "on_cancel", null))
        // Matches on both doctype and event.
        assertEquals(listOf("r1"), rules.getForEvent("Sales Order", "on_submit").map { it.id })
        rules.deactivate("r1")
        rules.deleteById("r2")
        // r1 is inactive and r2 deleted, so no active rule is left.
        assertEquals(emptyList<NotificationRuleEntity>(), rules.observeActive().first())

        val audit = db.configAuditResultDao()
        fun result(id: String, tier: String, severity: String) = ConfigAuditResultEntity(id, tier, "check", "fail", "d", null, severity)
        audit.insertAll(listOf(result("c1", "basic", "BLOCKER"), result("c2", "basic", "INFO"), result("c3", "full", "WARNING")))
        // Issues leave out INFO: c1 (BLOCKER) and c3 (WARNING), in that order.
        assertEquals(listOf("c1", "c3"), audit.observeIssues().first().map { it.id })
        assertEquals(3, audit.observeAll().first().size)
        audit.clearTier("basic")
        // clearTier removes only the basic rows.
        assertEquals(listOf("c3"), audit.getByTier("full").map { it.id })
        audit.clearAll()
        assertEquals(emptyList<ConfigAuditResultEntity>(), audit.observeAll().first())
    }

    @Test
    fun migratesVersion1DatabaseToVersion4() = runBlocking {
        // Set before db is first touched, so Room opens this file.
        name = "v1.db"
        // Version 1: chat_messages as MIGRATION_1_2 reads it (with reply_to); no data_gaps and no
        // config_audit_results (added by 2_3 and 3_4); the tables no migration touches as they are.
        val v1 = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name(name)
                .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        // The Room-generated schema callback builds every current table in this
                        // plain file.
                        AppDatabaseCallback(AppDatabase_Impl()).createAllTables(db)
                        listOf("chat_messages", "data_gaps", "config_audit_results").forEach { db.execSQL("DROP TABLE $it") }
                        db.execSQL("CREATE TABLE chat_messages (id TEXT PRIMARY KEY NOT NULL, session_id TEXT NOT NULL, role TEXT NOT NULL, content TEXT NOT NULL, content_type TEXT NOT NULL, metadata_json TEXT, status TEXT NOT NULL, created_at INTEGER NOT NULL, reply_to TEXT)")
                        db.execSQL("INSERT INTO chat_messages VALUES ('m1', 's1', 'user', 'hello', 'text', NULL, 'sent', 1000, 'm0')")
                    }

                    // The helper is only ever created at version 1, never upgraded.
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
                }).build()
        )
        // writableDatabase runs onCreate, and then a reminder row is added so the test can check
        // that an untouched table keeps its data.
        v1.writableDatabase.execSQL("INSERT INTO reminders VALUES ('r1', 'm', 'time', 1, NULL, NULL, 0, 1)")
        // Closed so Room can open the file and run migrations 1_2 through 3_4.
        v1.close()

        // The v1 message comes back through the current DAO with its id, role, content, time 1000
        // and session s1.
        assertEquals(listOf(ChatMessageEntity("m1", "user", "hello", null, null, null, false, 1000, "s1")), db.chatMessageDao().getBySession("s1"))
        assertEquals("r1", db.reminderDao().getById("r1")?.id)
        // The tables added by 2_3 and 3_4 exist and accept rows after the upgrade.
        db.dataGapDao().insertIfNew(DataGapEntity("g", "Item", "I", "f", "d", "warning", "pending", null, null))
        db.configAuditResultDao().insertAll(listOf(ConfigAuditResultEntity("c", "basic", "check", "ok", "d", null, "INFO")))
        assertEquals(1, db.dataGapDao().observePendingCount().first())
        assertEquals(1, db.configAuditResultDao().getByTier("basic").size)
    }
}
