/*
 * Serves reads over data gap rows and hands back a count, a single DataGapEntity or a list of
 * them, all as a plain Object. Every branch executes queryStatement against the database from
 * holder, reads the cursor and closes it in a finally, so a throw during reading still closes it.
 * The single-entity branch releases queryStatement as soon as it finishes. The count and list
 * branches keep it for repeated calls and leave the release to finalize(). The nullable columns
 * dismissedReason and remindAt are checked with isNull first, and remindAt travels as a boxed Long
 * so a missing value stays null.
 */
package data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import app.dispatch.GapKeywordReminderDaoImpl;

import com.altenex.app.data.local.entity.DataGapEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Three queries over data gaps: caseIndex 0 counts, 1 loads at most one DataGapEntity, anything
 * else loads a list.
 */
public final class DataGapQueryCallable implements Callable {
   /**
    * Read by both call() and finalize(): 0 and 2 keep the query across calls, while 1 gives it up
    * after its single run.
    */
   public final int caseIndex;
   /**
    * Only its database field is used, read afresh on each call().
    */
   public final GapKeywordReminderDaoImpl holder;
   /**
    * Arrives already bound; this class never binds parameters, it only runs and releases the
    * query.
    */
   public final RoomSQLiteQuery queryStatement;

   /**
    * Stores the arguments unchecked; a null holder throws a NullPointerException only when call()
    * dereferences holder.database.
    */
   public DataGapQueryCallable(GapKeywordReminderDaoImpl holder, final RoomSQLiteQuery queryStatement, int caseIndex) {
      this.caseIndex = caseIndex;
      this.holder = holder;
      this.queryStatement = queryStatement;
   }

   // Case 1 releases the query once the cursor is read; the other cases leave it to finalize().
   @Override
   public final Object call() {
      // Each branch returns a different type, so the caller must know caseIndex to cast the
      // Object: Integer for 0, DataGapEntity or null for 1, List for the rest.
      switch (caseIndex) {
         case 0: {
            final Cursor result = DBUtil.query(this.holder.database, this.queryStatement, false);
            Object countResult;
            try {
               Integer count;
               // Reads column 0 of the first row; no row gives 0, so the result is never null.
               if (result.moveToFirst()) {
                  // getInt(0) reads the first column whatever its name; a row holding 7 yields
                  // Integer 7 after autoboxing.
                  count = result.getInt(0);
               } else {
                  count = 0;
               }

               countResult = count;
            } finally {
               // The query is kept for the next call; finalize() releases it for case 0.
               result.close();
            }

            return countResult;
         }
         case 1: {
            final Cursor result = DBUtil.query(this.holder.database, this.queryStatement, false);
            // Stays null when the query returns no row.
            Object entity = null;
            try {
               // Lookups run before moveToFirst, so a query missing a column throws even when it
               // returns no rows.
               int id = CursorUtil.getColumnIndexOrThrow(result, "id");
               int docType = CursorUtil.getColumnIndexOrThrow(result, "docType");
               int docName = CursorUtil.getColumnIndexOrThrow(result, "docName");
               int fieldName = CursorUtil.getColumnIndexOrThrow(result, "fieldName");
               int description = CursorUtil.getColumnIndexOrThrow(result, "description");
               int severity = CursorUtil.getColumnIndexOrThrow(result, "severity");
               int status = CursorUtil.getColumnIndexOrThrow(result, "status");
               // dismissedReason and remindAt are the nullable columns; remindAt is kept as a
               // boxed Long so null survives.
               int dismissedReason = CursorUtil.getColumnIndexOrThrow(result, "dismissedReason");
               int remindAt = CursorUtil.getColumnIndexOrThrow(result, "remindAt");
               int detectedAt = CursorUtil.getColumnIndexOrThrow(result, "detectedAt");
               // Only the first row is mapped; any further rows are ignored.
               if (result.moveToFirst()) {
                  String idValue = result.getString(id);
                  String docTypeValue = result.getString(docType);
                  String docNameValue = result.getString(docName);
                  String fieldNameValue = result.getString(fieldName);
                  String descriptionValue = result.getString(description);
                  String severityValue = result.getString(severity);
                  String statusValue = result.getString(status);
                  String dismissedReasonValue = result.isNull(dismissedReason) ? null : result.getString(dismissedReason);
                  java.lang.Long remindAtValue;
                  // isNull is checked first because a primitive long cannot hold null; a row with
                  // remindAt NULL gives null, while one holding 1000 gives Long 1000.
                  if (result.isNull(remindAt)) {
                     remindAtValue = null;
                  } else {
                     remindAtValue = result.getLong(remindAt);
                  }

                  // detectedAt is read directly as a long with no null check.
                  entity = new DataGapEntity(
                          idValue,
                          docTypeValue,
                          docNameValue,
                          fieldNameValue,
                          descriptionValue,
                          severityValue,
                          statusValue,
                          dismissedReasonValue,
                          remindAtValue,
                          result.getLong(detectedAt)
                  );
               } else {
                  entity = null;
               }

            } finally {
               result.close();
               // Released right after the single read, so this case runs only once.
               queryStatement.release();
            }

            // Null here means no matching row, not a failure; failures leave call() as exceptions
            // instead.
            return entity;
         }
         default: {
            // Same column lookups as case 1, but every row is mapped instead of only the first.
            final Cursor result = DBUtil.query(this.holder.database, this.queryStatement, false);
            java.util.List<DataGapEntity> list;
            try {
               int id = CursorUtil.getColumnIndexOrThrow(result, "id");
               int docType = CursorUtil.getColumnIndexOrThrow(result, "docType");
               int docName = CursorUtil.getColumnIndexOrThrow(result, "docName");
               int fieldName = CursorUtil.getColumnIndexOrThrow(result, "fieldName");
               int description = CursorUtil.getColumnIndexOrThrow(result, "description");
               int severity = CursorUtil.getColumnIndexOrThrow(result, "severity");
               int status = CursorUtil.getColumnIndexOrThrow(result, "status");
               int dismissedReason = CursorUtil.getColumnIndexOrThrow(result, "dismissedReason");
               int remindAt = CursorUtil.getColumnIndexOrThrow(result, "remindAt");
               int detectedAt = CursorUtil.getColumnIndexOrThrow(result, "detectedAt");
               // An empty result gives an empty list, never null.
               list = new ArrayList(result.getCount());

               // One entity per row in cursor order; 4 rows give a list of size 4 whose first
               // element comes from the cursor's first row.
               while(result.moveToNext()) {
                  String idValue = result.getString(id);
                  String docTypeValue = result.getString(docType);
                  String docNameValue = result.getString(docName);
                  String fieldNameValue = result.getString(fieldName);
                  String descriptionValue = result.getString(description);
                  String severityValue = result.getString(severity);
                  String statusValue = result.getString(status);
                  String dismissedReasonValue = result.isNull(dismissedReason) ? null : result.getString(dismissedReason);
                  Long remindAtValue;
                  if (result.isNull(remindAt)) {
                     remindAtValue = null;
                  } else {
                     remindAtValue = result.getLong(remindAt);
                  }

                  // Read into a local here, while case 1 passes getLong straight into the
                  // constructor; the value is the same.
                  long detectedAtValue = result.getLong(detectedAt);
                  list.add(
                          new DataGapEntity(
                                  idValue,
                                  docTypeValue,
                                  docNameValue,
                                  fieldNameValue,
                                  descriptionValue,
                                  severityValue,
                                  statusValue,
                                  dismissedReasonValue,
                                  remindAtValue,
                                  detectedAtValue
                          )
                  );
               }
            } finally {
               // Only the cursor is closed, so the query stays available for another call() until
               // finalize() releases it for caseIndex 2.
               result.close();
            }
            // A plain Object again; callers cast it to a List of DataGapEntity.
            return list;
         }
      }
   }

   @Override
   public void finalize() throws Throwable {
      // Cases 0 and 2 keep the query held across calls and release it here; case 1 released it in
      // call().
      switch (caseIndex) {
         case 0:
            this.queryStatement.release();
            return;
         // The runtime calls finalize() at most once per object, so this release happens once per
         // caseIndex 2 instance.
         case 2:
            this.queryStatement.release();
            return;
         default:
            // Object's finalize() has an empty body, so this branch does no work beyond the call.
            super.finalize();
            return;
      }
   }
}
