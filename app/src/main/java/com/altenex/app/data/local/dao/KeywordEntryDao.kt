package com.altenex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.altenex.app.data.local.entity.KeywordEntryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface KeywordEntryDao {
    /**
     * Rows with isActive = 0 stay stored but are hidden from every read here. Only deleteAll
     * or deleteAllServerEntries removes them.
     */
    @Query("SELECT * FROM keyword_entries WHERE isActive = 1 ORDER BY createdAt DESC")
    fun observeActiveEntries(): Flow<List<KeywordEntryEntity>>

    @Query("SELECT * FROM keyword_entries WHERE isActive = 1")
    suspend fun getActiveEntries(): List<KeywordEntryEntity>

    /**
     * Returns only the first active match. Any further active rows with the same codeword are not
     * reported.
     */
    @Query("SELECT * FROM keyword_entries WHERE codeword = :codeword AND isActive = 1 LIMIT 1")
    suspend fun findByCodeword(codeword: String): KeywordEntryEntity?

    @Query("SELECT * FROM keyword_entries WHERE realWord = :realWord AND isActive = 1 LIMIT 1")
    suspend fun findByRealWord(realWord: String): KeywordEntryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: KeywordEntryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entries: List<KeywordEntryEntity>)

    /**
     * The row is kept, so a later insert with the same id replaces it and brings it back.
     */
    @Query("UPDATE keyword_entries SET isActive = 0 WHERE id = :id")
    suspend fun softDelete(id: String)

    /**
     * Local entries (serverVersion < 0) survive, including soft-deleted ones.
     */
    @Query("DELETE FROM keyword_entries WHERE serverVersion >= 0")
    suspend fun deleteAllServerEntries()

    @Query("DELETE FROM keyword_entries")
    suspend fun deleteAll()

    /** Return max serverVersion of server entries. */
    @Query("SELECT MAX(serverVersion) FROM keyword_entries WHERE serverVersion >= 0")
    suspend fun getMaxServerVersion(): Long?

    /**
     * Delete server entries that are NOT in the provided ID list.
     */
    @Query("DELETE FROM keyword_entries WHERE id NOT IN (:serverIds) AND serverVersion >= 0")
    suspend fun deleteServerEntriesNotInList(serverIds: List<String>)
}
