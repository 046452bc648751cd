/*
 * Declares the Room database that owns eight tables, one per listed entity, and exposes one DAO
 * per table through abstract getters that Room's concrete subclass implements. The schema is at
 * version 4. The companion holds the database file name and three hand-written migrations, each
 * moving the schema forward by one version. A store at version 1 is brought up by running 1→2, 2→3
 * and 3→4 in turn. Room applies these migrations only when they are registered with the database
 * builder.
 */
package com.altenex.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.altenex.app.data.local.dao.ChatMessageDao
import com.altenex.app.data.local.dao.ConfigAuditResultDao
import com.altenex.app.data.local.dao.DataGapDao
import com.altenex.app.data.local.dao.FeedbackDao
import com.altenex.app.data.local.dao.KeywordEntryDao
import com.altenex.app.data.local.dao.NotificationRuleDao
import com.altenex.app.data.local.dao.OfflineQueueDao
import com.altenex.app.data.local.dao.ReminderDao
import com.altenex.app.data.local.entity.ChatMessageEntity
import com.altenex.app.data.local.entity.ConfigAuditResultEntity
import com.altenex.app.data.local.entity.DataGapEntity
import com.altenex.app.data.local.entity.FeedbackEntity
import com.altenex.app.data.local.entity.KeywordEntryEntity
import com.altenex.app.data.local.entity.NotificationRuleEntity
import com.altenex.app.data.local.entity.OfflineQueueEntity
import com.altenex.app.data.local.entity.ReminderEntity

/**
 * Room database — central local store for all app data.
 */
@Database(
    entities = [
        ChatMessageEntity::class,
        KeywordEntryEntity::class,
        ReminderEntity::class,
        NotificationRuleEntity::class,
        DataGapEntity::class,
        OfflineQueueEntity::class,
        ConfigAuditResultEntity::class,
        FeedbackEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
/**
 * Abstract because Room supplies the subclass. Any change to the entities list needs a new version
 * number and a matching migration, since Room compares the stored version with this one when it
 * opens the file.
 */
abstract class AppDatabase : RoomDatabase() {

    /**
     * Each getter returns the DAO for one table, and the implementation hands back the same
     * instance on repeated calls.
     */
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun keywordEntryDao(): KeywordEntryDao
    abstract fun reminderDao(): ReminderDao
    abstract fun notificationRuleDao(): NotificationRuleDao
    abstract fun dataGapDao(): DataGapDao
    abstract fun offlineQueueDao(): OfflineQueueDao
    abstract fun configAuditResultDao(): ConfigAuditResultDao
    abstract fun feedbackDao(): FeedbackDao

    companion object {
        /**
         * File name of the SQLite database in the app's database directory. Opening with a
         * different name gives a separate, empty store.
         */
        const val DATABASE_NAME = "altenex.db"

        /** Migration from v1 to v2: remove reply_to column from chat_messages. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Rows copied here get NULL in sanitizedContent, toolCallId, toolName and imageUri,
            // and 0 in isConfirmedWrite, because those columns are not in the INSERT list.
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite doesn't support DROP COLUMN before 3.35 — recreate without reply_to
                db.execSQL("""
                    CREATE TABLE chat_messages_new (
                        id TEXT PRIMARY KEY NOT NULL,
                        role TEXT NOT NULL,
                        content TEXT NOT NULL,
                        sanitizedContent TEXT,
                        toolCallId TEXT,
                        toolName TEXT,
                        isConfirmedWrite INTEGER NOT NULL DEFAULT 0,
                        timestamp INTEGER NOT NULL,
                        sessionId TEXT NOT NULL DEFAULT 'default',
                        imageUri TEXT
                    )
                """.trimIndent())
                // Columns are listed by name so reply_to (and content_type, metadata_json, status)
                // are left behind. Copied rows keep their own session_id as sessionId and created_at
                // as timestamp; the 'default' value only applies to later inserts that omit it.
                db.execSQL("""
                    INSERT INTO chat_messages_new (id, sessionId, role, content, timestamp)
                    SELECT id, session_id, role, content, created_at
                    FROM chat_messages
                """.trimIndent())
                // The old table is dropped only after its rows have been copied, since dropping it
                // first would lose them. Its name must also be free before the rename below.
                db.execSQL("DROP TABLE chat_messages")
                db.execSQL("ALTER TABLE chat_messages_new RENAME TO chat_messages")
                // The index is created after the rename so that it is built on the final
                // chat_messages table.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_chat_messages_sessionId ON chat_messages (sessionId)")
            }
        }

        /** Migration from v2 to v3: data gaps table. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // Only creates the new table and writes no rows, so data_gaps starts empty after the
            // upgrade.
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS turns the statement into a no-op when the table is already
                // present, instead of failing the upgrade.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS data_gaps (
                        id TEXT PRIMARY KEY NOT NULL,
                        docType TEXT NOT NULL,
                        docName TEXT NOT NULL,
                        fieldName TEXT NOT NULL,
                        description TEXT NOT NULL,
                        severity TEXT NOT NULL,
                        status TEXT NOT NULL,
                        dismissedReason TEXT,
                        remindAt INTEGER,
                        detectedAt INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        /** Migration from v3 to v4: config audit results table. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // Follows the same pattern as the previous step: an empty config_audit_results table
            // is added and no existing table is touched.
            override fun migrate(db: SupportSQLiteDatabase) {
                // remediation is the only nullable column, so every insert must supply the other
                // seven values.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS config_audit_results (
                        id TEXT PRIMARY KEY NOT NULL,
                        auditTier TEXT NOT NULL,
                        checkName TEXT NOT NULL,
                        status TEXT NOT NULL,
                        description TEXT NOT NULL,
                        remediation TEXT,
                        severity TEXT NOT NULL,
                        auditedAt INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }
    }
}
