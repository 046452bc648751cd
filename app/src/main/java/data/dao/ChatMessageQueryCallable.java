/*
 * Runs a Room query on the owning DAO's database and maps every cursor row into a list of
 * ChatMessageEntity. The caller builds the RoomSQLiteQuery with its arguments already bound and
 * picks caseIndex. All three branches read the same ten columns and differ only in when the query
 * is released. Case 0 and the default release it in the finally block right after reading, so the
 * instance must not run call() again afterwards. Case 1 keeps the query bound across calls and
 * releases it in finalize().
 */
package data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.altenex.app.data.local.entity.ChatMessageEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import impl.ChatAuditRuleDaoImpl;

public final class ChatMessageQueryCallable implements Callable {
   /**
    * Selects the release policy: 1 defers release to finalize(), and any other value releases the
    * query at the end of call().
    */
   public final int caseIndex;
   /**
    * Only its database field is read.
    */
   public final ChatAuditRuleDaoImpl holder;
   /**
    * Owned by this callable and released either by call() or by finalize(), depending on
    * caseIndex.
    */
   public final RoomSQLiteQuery queryStatement;

   public ChatMessageQueryCallable(ChatAuditRuleDaoImpl holder, final RoomSQLiteQuery queryStatement, int caseIndex) {
      this.caseIndex = caseIndex;
      this.holder = holder;
      this.queryStatement = queryStatement;
   }

   // Case 1 leaves releasing the query to finalize(); the other cases release it once the cursor is read.
   @Override
   public final Object call() {
      // The branches share identical mapping code, so a schema change must be applied to all three
      // copies.
      switch (caseIndex) {
         case 0: {
            RoomDatabase db = this.holder.database;
            // Passing false asks DBUtil for the live cursor rather than an in-memory copy, so it
            // must be closed in the finally block below.
            final Cursor result = DBUtil.query(db, this.queryStatement, false);
            List<ChatMessageEntity> messages;
            try {
               // Column indexes are looked up once by name before the loop. If any of the ten
               // columns is missing from the result, getColumnIndexOrThrow throws
               // IllegalArgumentException, and the finally block still closes the cursor.
               int id = CursorUtil.getColumnIndexOrThrow(result, "id");
               int role = CursorUtil.getColumnIndexOrThrow(result, "role");
               int content = CursorUtil.getColumnIndexOrThrow(result, "content");
               int sanitizedContent = CursorUtil.getColumnIndexOrThrow(result, "sanitizedContent");
               int toolCallId = CursorUtil.getColumnIndexOrThrow(result, "toolCallId");
               int toolName = CursorUtil.getColumnIndexOrThrow(result, "toolName");
               int isConfirmedWrite = CursorUtil.getColumnIndexOrThrow(result, "isConfirmedWrite");
               int timestamp = CursorUtil.getColumnIndexOrThrow(result, "timestamp");
               int sessionId = CursorUtil.getColumnIndexOrThrow(result, "sessionId");
               int imageUri = CursorUtil.getColumnIndexOrThrow(result, "imageUri");
               // Presized to the row count. An empty result yields an empty list, never null.
               List<ChatMessageEntity> list = new ArrayList(result.getCount());

               while(result.moveToNext()) {
                  String idValue = result.getString(id);
                  String roleValue = result.getString(role);
                  String contentValue = result.getString(content);
                  // sanitizedContent, toolCallId, toolName and imageUri are checked with isNull
                  // and map SQL NULL to Java null. id, role, content and sessionId are read
                  // without such a check.
                  String sanitizedValue = result.isNull(sanitizedContent) ? null : result.getString(sanitizedContent);
                  String toolCallIdValue = result.isNull(toolCallId) ? null : result.getString(toolCallId);
                  String toolNameValue = result.isNull(toolName) ? null : result.getString(toolName);
                  // The flag is stored as an integer, and any non-zero value reads as true; for
                  // example, 1 gives true and 0 gives false.
                  boolean confirmedWrite = result.getInt(isConfirmedWrite) != 0;
                  long timestampValue = result.getLong(timestamp);
                  String sessionIdValue = result.getString(sessionId);
                  String imageUriValue = result.isNull(imageUri) ? null : result.getString(imageUri);
                  list.add(
                          new ChatMessageEntity(idValue,
                                  roleValue,
                                  contentValue,
                                  sanitizedValue,
                                  toolCallIdValue,
                                  toolNameValue,
                                  confirmedWrite,
                                  timestampValue,
                                  sessionIdValue,
                                  imageUriValue)
                  );
               }

               messages = list;
            } finally {
               // Closing the cursor and releasing the query both run even if a column lookup or a
               // row read throws.
               result.close();
               // Returns the query to Room's shared pool; its bound arguments are no longer valid
               // for this instance after this.
               queryStatement.release();
            }

            return messages;
         }
         // Same mapping as case 0; only the finally block differs.
         case 1: {
            RoomDatabase db = this.holder.database;
            final Cursor result = DBUtil.query(db, this.queryStatement, false);
            List<ChatMessageEntity> messages;
            try {
               int id = CursorUtil.getColumnIndexOrThrow(result, "id");
               int role = CursorUtil.getColumnIndexOrThrow(result, "role");
               int content = CursorUtil.getColumnIndexOrThrow(result, "content");
               int sanitizedContent = CursorUtil.getColumnIndexOrThrow(result, "sanitizedContent");
               int toolCallId = CursorUtil.getColumnIndexOrThrow(result, "toolCallId");
               int toolName = CursorUtil.getColumnIndexOrThrow(result, "toolName");
               int isConfirmedWrite = CursorUtil.getColumnIndexOrThrow(result, "isConfirmedWrite");
               int timestamp = CursorUtil.getColumnIndexOrThrow(result, "timestamp");
               int sessionId = CursorUtil.getColumnIndexOrThrow(result, "sessionId");
               int imageUri = CursorUtil.getColumnIndexOrThrow(result, "imageUri");
               List<ChatMessageEntity> list = new ArrayList(result.getCount());

               while(result.moveToNext()) {
                  String idValue = result.getString(id);
                  String roleValue = result.getString(role);
                  String contentValue = result.getString(content);
                  String sanitizedValue = result.isNull(sanitizedContent) ? null : result.getString(sanitizedContent);
                  String toolCallIdValue = result.isNull(toolCallId) ? null : result.getString(toolCallId);
                  String toolNameValue = result.isNull(toolName) ? null : result.getString(toolName);
                  boolean confirmedWrite = result.getInt(isConfirmedWrite) != 0;
                  long timestampValue = result.getLong(timestamp);
                  String sessionIdValue = result.getString(sessionId);
                  String imageUriValue = result.isNull(imageUri) ? null : result.getString(imageUri);
                  list.add(
                          new ChatMessageEntity(idValue,
                                  roleValue,
                                  contentValue,
                                  sanitizedValue,
                                  toolCallIdValue,
                                  toolNameValue,
                                  confirmedWrite,
                                  timestampValue,
                                  sessionIdValue,
                                  imageUriValue)
                  );
               }

               messages = list;
            } finally {
               // The query stays bound here, so call() can run again on the same instance with the
               // same arguments.
               result.close();
            }

            return messages;
         }
         // Any caseIndex other than 0 and 1 behaves exactly like case 0.
         default: {
            RoomDatabase db = this.holder.database;
            final Cursor result = DBUtil.query(db, this.queryStatement, false);
            List<ChatMessageEntity> messages;
            try {
               int id = CursorUtil.getColumnIndexOrThrow(result, "id");
               int role = CursorUtil.getColumnIndexOrThrow(result, "role");
               int content = CursorUtil.getColumnIndexOrThrow(result, "content");
               int sanitizedContent = CursorUtil.getColumnIndexOrThrow(result, "sanitizedContent");
               int toolCallId = CursorUtil.getColumnIndexOrThrow(result, "toolCallId");
               int toolName = CursorUtil.getColumnIndexOrThrow(result, "toolName");
               int isConfirmedWrite = CursorUtil.getColumnIndexOrThrow(result, "isConfirmedWrite");
               int timestamp = CursorUtil.getColumnIndexOrThrow(result, "timestamp");
               int sessionId = CursorUtil.getColumnIndexOrThrow(result, "sessionId");
               int imageUri = CursorUtil.getColumnIndexOrThrow(result, "imageUri");
               List<ChatMessageEntity> list = new ArrayList(result.getCount());

               while(result.moveToNext()) {
                  String idValue = result.getString(id);
                  String roleValue = result.getString(role);
                  String contentValue = result.getString(content);
                  String sanitizedValue = result.isNull(sanitizedContent) ? null : result.getString(sanitizedContent);
                  String toolCallIdValue = result.isNull(toolCallId) ? null : result.getString(toolCallId);
                  String toolNameValue = result.isNull(toolName) ? null : result.getString(toolName);
                  boolean confirmedWrite = result.getInt(isConfirmedWrite) != 0;
                  long timestampValue = result.getLong(timestamp);
                  String sessionIdValue = result.getString(sessionId);
                  String imageUriValue = result.isNull(imageUri) ? null : result.getString(imageUri);
                  list.add(
                          new ChatMessageEntity(idValue,
                                  roleValue,
                                  contentValue,
                                  sanitizedValue,
                                  toolCallIdValue,
                                  toolNameValue,
                                  confirmedWrite,
                                  timestampValue,
                                  sessionIdValue,
                                  imageUriValue)
                  );
               }

               messages = list;
            } finally {
               result.close();
               queryStatement.release();
            }

            return messages;
         }
      }
   }

   /**
    * For case 1, this is the single place its query is released, when the instance is finalized.
    * Every other case has already released the query in call() and only defers to Object's
    * finalize.
    */
   @Override
   public void finalize() throws Throwable {
      switch (caseIndex) {
         case 1:
            this.queryStatement.release();
            return;
         default:
            super.finalize();
            return;
      }
   }
}
