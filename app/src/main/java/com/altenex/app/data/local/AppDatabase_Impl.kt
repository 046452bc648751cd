/*
 * Provides the concrete database behind AppDatabase. It builds the SQLite open helper and keeps
 * the invalidation tracker that lets Flow queries re-emit when tables change. It also clears every
 * table on request and hands out one lazily created DAO object per getter. When the database is
 * opened, createOpenHelper gives RoomOpenHelper an AppDatabaseCallback built around this object.
 * Each DAO field is written once under the object's lock and afterwards read without it.
 */
package com.altenex.app.data.local

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.altenex.app.data.local.dao.ChatMessageDao
import com.altenex.app.data.local.dao.ConfigAuditResultDao
import com.altenex.app.data.local.dao.DataGapDao
import com.altenex.app.data.local.dao.FeedbackDao
import com.altenex.app.data.local.dao.KeywordEntryDao
import com.altenex.app.data.local.dao.NotificationRuleDao
import com.altenex.app.data.local.dao.OfflineQueueDao
import com.altenex.app.data.local.dao.ReminderDao
import database.AppDatabaseCallback
import app.dispatch.GapKeywordReminderDaoImpl
import feedback.FeedbackDaoImpl
import impl.ChatAuditRuleDaoImpl
import java.util.Collections
import data.dao.OfflineQueueDaoImpl

@Suppress(
    "NAME_SHADOWING", "UNCHECKED_CAST", "DEPRECATION",
    "REDUNDANT_PROJECTION", "REMOVAL"
)
public class AppDatabase_Impl : AppDatabase() {
  @Volatile
  private var _chatMessageDao: ChatMessageDao? = null

  @Volatile
  private var _keywordEntryDao: KeywordEntryDao? = null

  @Volatile
  private var _reminderDao: ReminderDao? = null

  @Volatile
  private var _notificationRuleDao: NotificationRuleDao? = null

  @Volatile
  private var _dataGapDao: DataGapDao? = null

  @Volatile
  private var _offlineQueueDao: OfflineQueueDao? = null

  @Volatile
  private var _configAuditResultDao: ConfigAuditResultDao? = null

  @Volatile
  private var _feedbackDao: FeedbackDao? = null

  /**
   * Builds the helper from the builder's configuration: context and file name come from config,
   * and config's factory decides the helper class. The two strings are passed as RoomOpenHelper's
   * identity hash and legacy hash arguments.
   */
  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config,
        AppDatabaseCallback(this), "116e72f3978b6f841dcb1ab9f08029ea",
        "8b9d4dee0ecc0fcdbb48797419b8f978")
    val _helperConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(_openCallback)
            .build()
    // Creating the helper does not open the file; the database opens on the first readable or
    // writable access.
    return config.sqliteOpenHelperFactory.create(_helperConfig)
  }

  /**
   * Called by AppDatabaseCallback: the open state, the invalidation tracker and the builder's
   * callbacks are protected members of RoomDatabase.
   */
  internal fun onDatabaseOpen(db: SupportSQLiteDatabase) {
    // The handle is stored first, then the tracker is set up on that same handle, and only after
    // both steps do the builder's callbacks run.
    mDatabase = db
    internalInitInvalidationTracker(db)
    mCallbacks?.forEach { it.onOpen(db) }
  }

  internal fun onDatabaseCreate(db: SupportSQLiteDatabase) {
    // Only the builder's onCreate callbacks run here; this method creates no tables.
    mCallbacks?.forEach { it.onCreate(db) }
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because no table has a shadow table and no views are declared.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // Flow queries are tracked by table name, so each of these eight names must match a real
    // table. A table left out of this list could not be observed.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "chat_messages",
        "keyword_entries", "reminders", "notification_rules", "data_gaps", "offline_queue",
        "config_audit_results", "message_feedback")
  }

  public override fun clearAllTables() {
    // Clearing is blocking I/O, so calls made on the main thread are refused.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // All eight DELETEs share one transaction. If any of them throws, setTransactionSuccessful
      // is skipped and endTransaction rolls all of them back.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `chat_messages`")
      _db.execSQL("DELETE FROM `keyword_entries`")
      _db.execSQL("DELETE FROM `reminders`")
      _db.execSQL("DELETE FROM `notification_rules`")
      _db.execSQL("DELETE FROM `data_gaps`")
      _db.execSQL("DELETE FROM `offline_queue`")
      _db.execSQL("DELETE FROM `config_audit_results`")
      _db.execSQL("DELETE FROM `message_feedback`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // The WAL checkpoint runs whatever the outcome, moving logged pages into the main file
      // before VACUUM compacts it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction, so when clearAllTables is called within an outer
      // transaction the file is left at its current size.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>,
        List<Class<*>>>()
    // Every DAO maps to an empty list, so none of them needs a type converter.
    _typeConvertersMap.put(ChatMessageDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(KeywordEntryDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(ReminderDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(NotificationRuleDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(DataGapDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(OfflineQueueDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(ConfigAuditResultDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(FeedbackDao::class.java, Collections.emptyList())
    return _typeConvertersMap
  }

  /**
   * This returns an empty set and getAutoMigrations returns an empty list, so all schema upgrades
   * rely on the hand-written migrations in AppDatabase.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out
        AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList<Migration>()
    return _autoMigrations
  }

  public override fun chatMessageDao(): ChatMessageDao {
    // Fast path with no locking once the DAO exists. For example, if two threads both miss here on
    // first use, the second to enter the lock finds the field already set and returns the first
    // thread's object, so only one is built.
    _chatMessageDao?.let { return it }
    return synchronized(this) {
      // ChatAuditRuleDaoImpl is built with this database and an integer. The same class, given
      // other integers, also backs notificationRuleDao and configAuditResultDao.
      _chatMessageDao ?: ChatAuditRuleDaoImpl(this, 9).also { _chatMessageDao = it }
    }
  }

  public override fun keywordEntryDao(): KeywordEntryDao {
    _keywordEntryDao?.let { return it }
    return synchronized(this) {
      // keywordEntryDao, reminderDao and dataGapDao each get their own GapKeywordReminderDaoImpl,
      // each built with a different integer argument.
      _keywordEntryDao ?: GapKeywordReminderDaoImpl(this, 8).also { _keywordEntryDao = it }
    }
  }

  public override fun reminderDao(): ReminderDao {
    _reminderDao?.let { return it }
    return synchronized(this) {
      _reminderDao ?: GapKeywordReminderDaoImpl(this, 9).also { _reminderDao = it }
    }
  }

  public override fun notificationRuleDao(): NotificationRuleDao {
    _notificationRuleDao?.let { return it }
    return synchronized(this) {
      _notificationRuleDao ?: ChatAuditRuleDaoImpl(this, 11).also { _notificationRuleDao = it }
    }
  }

  public override fun dataGapDao(): DataGapDao {
    _dataGapDao?.let { return it }
    return synchronized(this) {
      _dataGapDao ?: GapKeywordReminderDaoImpl(this, 7).also { _dataGapDao = it }
    }
  }

  public override fun offlineQueueDao(): OfflineQueueDao {
    _offlineQueueDao?.let { return it }
    return synchronized(this) {
      // OfflineQueueDaoImpl, like FeedbackDaoImpl below, takes only the database.
      _offlineQueueDao ?: OfflineQueueDaoImpl(this).also { _offlineQueueDao = it }
    }
  }

  public override fun configAuditResultDao(): ConfigAuditResultDao {
    _configAuditResultDao?.let { return it }
    return synchronized(this) {
      _configAuditResultDao ?: ChatAuditRuleDaoImpl(this, 10).also { _configAuditResultDao = it }
    }
  }

  public override fun feedbackDao(): FeedbackDao {
    _feedbackDao?.let { return it }
    return synchronized(this) {
      _feedbackDao ?: FeedbackDaoImpl(this).also { _feedbackDao = it }
    }
  }
}
