package database

import androidx.room.RoomOpenHelper
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import com.altenex.app.data.local.AppDatabase_Impl

/**
 * Schema of AppDatabase version 4 (the RoomOpenHelper.Delegate of AppDatabase_Impl): one table per
 * entity, columns named as the entity properties. ChatMessageEntity's foreign key to
 * ChatSessionEntity is left out (no table holds sessions).
 */
public class AppDatabaseCallback(
  private val database: AppDatabase_Impl,
) : RoomOpenHelper.Delegate(4) {
  public override fun createAllTables(db: SupportSQLiteDatabase) {
    // Because of IF NOT EXISTS, calling this again leaves existing tables and their rows alone.
    db.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `sanitizedContent` TEXT, `toolCallId` TEXT, `toolName` TEXT, `isConfirmedWrite` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `imageUri` TEXT, PRIMARY KEY(`id`))")
    // This is the only index created here. Dropping chat_messages also removes it, so
    // dropAllTables needs no separate index drop.
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_sessionId` ON `chat_messages` (`sessionId`)")
    db.execSQL("CREATE TABLE IF NOT EXISTS `keyword_entries` (`id` TEXT NOT NULL, `realWord` TEXT NOT NULL, `codeword` TEXT NOT NULL, `category` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `serverVersion` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`id` TEXT NOT NULL, `message` TEXT NOT NULL, `triggerType` TEXT NOT NULL, `triggerAtMs` INTEGER, `erpEvent` TEXT, `erpDocName` TEXT, `isAcknowledged` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `notification_rules` (`id` TEXT NOT NULL, `docType` TEXT NOT NULL, `event` TEXT NOT NULL, `filter` TEXT, `announce` INTEGER NOT NULL, `quietHoursExempt` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `data_gaps` (`id` TEXT NOT NULL, `docType` TEXT NOT NULL, `docName` TEXT NOT NULL, `fieldName` TEXT NOT NULL, `description` TEXT NOT NULL, `severity` TEXT NOT NULL, `status` TEXT NOT NULL, `dismissedReason` TEXT, `remindAt` INTEGER, `detectedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `offline_queue` (`id` TEXT NOT NULL, `operationType` TEXT NOT NULL, `docType` TEXT NOT NULL, `docName` TEXT, `payload` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `maxRetries` INTEGER NOT NULL, `nextRetryAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `errorMessage` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `config_audit_results` (`id` TEXT NOT NULL, `auditTier` TEXT NOT NULL, `checkName` TEXT NOT NULL, `status` TEXT NOT NULL, `description` TEXT NOT NULL, `remediation` TEXT, `severity` TEXT NOT NULL, `auditedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS `message_feedback` (`messageId` TEXT NOT NULL, `feedback` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, PRIMARY KEY(`messageId`))")
    db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    // INSERT OR REPLACE on a fixed id keeps a single row, so the identity hash that Room checks on
    // open is rewritten rather than duplicated.
    db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '116e72f3978b6f841dcb1ab9f08029ea')")
  }

  public override fun dropAllTables(db: SupportSQLiteDatabase) {
    // Only tables named in TABLE_COLUMNS are dropped, and room_master_table is not in the map, so
    // it survives. A new table must be added to the map before it can be dropped here.
    for (table in TABLE_COLUMNS.keys) {
      db.execSQL("DROP TABLE IF EXISTS `$table`")
    }
  }

  public override fun onCreate(db: SupportSQLiteDatabase) {
    database.onDatabaseCreate(db)
  }

  public override fun onOpen(db: SupportSQLiteDatabase) {
    database.onDatabaseOpen(db)
  }

  public override fun onPreMigrate(db: SupportSQLiteDatabase) {
    // Removes any FTS sync triggers before migrations change the tables. onPostMigrate adds
    // nothing back.
    dropFtsSyncTriggers(db)
  }

  public override fun onPostMigrate(db: SupportSQLiteDatabase) {
  }

  /** Each table must exist with exactly the entity's column names (types are not compared). */
  public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
    for ((table, expected) in TABLE_COLUMNS) {
      val found = HashSet<String>()
      // table_info returns one row per column. For a missing table it returns no rows, so found
      // stays empty and the comparison below fails.
      db.query("PRAGMA table_info(`$table`)").use { cursor ->
        while (cursor.moveToNext()) found.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
      }
      // The set comparison ignores column order and duplicates, and nullability, keys and indexes
      // are not checked. For example, if keyword_entries lacked syncedAt, found would hold 7 names
      // against 8 expected, and this table would be reported.
      if (found != expected.toSet()) {
        return RoomOpenHelper.ValidationResult(false, "$table(com.altenex.app.data.local.entity).\n Expected:\n$expected\n Found:\n$found")
      }
    }
    return RoomOpenHelper.ValidationResult(true, null)
  }

  private companion object {
    /**
     * linkedMapOf keeps insertion order, so tables are dropped and validated in this order. The
     * first mismatch reported is therefore the earliest table listed here.
     */
    val TABLE_COLUMNS: Map<String, List<String>> = linkedMapOf(
      "chat_messages" to listOf("id", "role", "content", "sanitizedContent", "toolCallId", "toolName", "isConfirmedWrite", "timestamp", "sessionId", "imageUri"),
      "keyword_entries" to listOf("id", "realWord", "codeword", "category", "isActive", "serverVersion", "createdAt", "syncedAt"),
      "reminders" to listOf("id", "message", "triggerType", "triggerAtMs", "erpEvent", "erpDocName", "isAcknowledged", "createdAt"),
      "notification_rules" to listOf("id", "docType", "event", "filter", "announce", "quietHoursExempt", "isActive", "createdAt"),
      "data_gaps" to listOf("id", "docType", "docName", "fieldName", "description", "severity", "status", "dismissedReason", "remindAt", "detectedAt"),
      "offline_queue" to listOf("id", "operationType", "docType", "docName", "payload", "idempotencyKey", "retryCount", "maxRetries", "nextRetryAt", "status", "errorMessage", "createdAt"),
      "config_audit_results" to listOf("id", "auditTier", "checkName", "status", "description", "remediation", "severity", "auditedAt"),
      "message_feedback" to listOf("messageId", "feedback", "timestamp", "sessionId"),
    )
  }
}
