/*
 * Turns the rows of a Room query into a list of ConfigAuditResultEntity objects through a
 * Callable, so the query runs wherever the caller submits it. call() reads the database from
 * holder on every run and executes queryStatement. It then resolves the eight column positions by
 * name once and builds one entity per row in cursor order. The cursor is closed before call()
 * returns or throws. caseIndex is fixed at construction and read twice: by call() to pick a branch
 * and by finalize() to decide whether the pooled query is released there instead of at the end of
 * call().
 */
package data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.altenex.app.data.local.entity.ConfigAuditResultEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import impl.ChatAuditRuleDaoImpl;

/**
 * Runs one Room query and maps rows to ConfigAuditResultEntity; all cases map identically and
 * differ only in who releases queryStatement.
 */
public final class ConfigAuditQueryCallable implements Callable {
   /**
    * Fixed at construction, and both call() and finalize() switch on it, so the release point of a
    * given instance never changes between calls.
    */
   public final int caseIndex;
   /**
    * Only its database field is used, and it is read afresh on each call() rather than cached
    * here.
    */
   public final ChatAuditRuleDaoImpl holder;
   /**
    * Run by every call() and given back with release(), after which it must not be run or bound
    * again.
    */
   public final RoomSQLiteQuery queryStatement;

   /**
    * Stores the arguments without checks; a null holder surfaces as a NullPointerException only
    * when call() reads holder.database.
    */
   public ConfigAuditQueryCallable(ChatAuditRuleDaoImpl holder, final RoomSQLiteQuery queryStatement, int caseIndex) {
      this.caseIndex = caseIndex;
      this.holder = holder;
      this.queryStatement = queryStatement;
   }

   // Case 1 releases the query once the cursor is read; the other cases leave it to finalize().
   @Override
   public final Object call() {
      // Example: an instance built with caseIndex 0 and called three times runs the same bound
      // query three times and returns three independent lists, while caseIndex 1 can be run only
      // once.
      switch (caseIndex) {
         case 0: {
            // The query runs outside the try, so the finally covers only the reading below.
            final Cursor result = DBUtil.query(this.holder.database, this.queryStatement, false);
            // Starts as null only to satisfy definite assignment; if a column lookup throws, the
            // exception leaves call() and this null is never returned.
            java.util.List<ConfigAuditResultEntity> list = null;
            try {
               // Each lookup throws if the column is missing from the query; the cursor is still
               // closed.
               int id = CursorUtil.getColumnIndexOrThrow(result, "id");
               // Positions are found by name, so the query's column order does not matter; a
               // SELECT that lists auditedAt first still maps it to the right field.
               int auditTier = CursorUtil.getColumnIndexOrThrow(result, "auditTier");
               int checkName = CursorUtil.getColumnIndexOrThrow(result, "checkName");
               int status = CursorUtil.getColumnIndexOrThrow(result, "status");
               int description = CursorUtil.getColumnIndexOrThrow(result, "description");
               int remediation = CursorUtil.getColumnIndexOrThrow(result, "remediation");
               int severity = CursorUtil.getColumnIndexOrThrow(result, "severity");
               int auditedAt = CursorUtil.getColumnIndexOrThrow(result, "auditedAt");
               // Capacity matches the row count; with no rows the result is an empty list, not the
               // null it starts as.
               list= new ArrayList(result.getCount());

               // moveToNext starts before the first row, so the first call lands on row 0 and the
               // loop stops after the last; with 3 rows it runs 3 times and the list holds 3
               // entities in cursor order.
               while(result.moveToNext()) {
                  String idValue = result.getString(id);
                  String auditTierValue = result.getString(auditTier);
                  String checkNameValue = result.getString(checkName);
                  String statusValue = result.getString(status);
                  String descriptionValue = result.getString(description);
                  // remediation is the only nullable column; the rest are read directly.
                  String remediationValue = result.isNull(remediation) ? null : result.getString(remediation);
                  String severityValue = result.getString(severity);
                  long auditedAtValue = result.getLong(auditedAt);
                  // Arguments follow the column order looked up above; swapping two String columns
                  // here would still compile but store values in the wrong fields.
                  list.add(
                          new ConfigAuditResultEntity(
                                  idValue,
                                  auditTierValue,
                                  checkNameValue,
                                  statusValue,
                                  descriptionValue,
                                  remediationValue,
                                  severityValue,
                                  auditedAtValue
                          )
                  );
               }

            } finally {
               // The query stays held; finalize() releases it for this case.
               result.close();
            }
            // Returned as a plain Object because the class implements raw Callable; callers must
            // cast it to a List of ConfigAuditResultEntity.
            return list;
         }
         case 1: {
            // Same mapping as case 0; only the release below differs.
            final Cursor result = DBUtil.query(this.holder.database, this.queryStatement, false);
            java.util.List<ConfigAuditResultEntity> list = null;
            try {
               int id = CursorUtil.getColumnIndexOrThrow(result, "id");
               int auditTier = CursorUtil.getColumnIndexOrThrow(result, "auditTier");
               int checkName = CursorUtil.getColumnIndexOrThrow(result, "checkName");
               int status = CursorUtil.getColumnIndexOrThrow(result, "status");
               int description = CursorUtil.getColumnIndexOrThrow(result, "description");
               int remediation = CursorUtil.getColumnIndexOrThrow(result, "remediation");
               int severity = CursorUtil.getColumnIndexOrThrow(result, "severity");
               int auditedAt = CursorUtil.getColumnIndexOrThrow(result, "auditedAt");
               list = new ArrayList(result.getCount());

               while(result.moveToNext()) {
                  String idValue = result.getString(id);
                  String auditTierValue = result.getString(auditTier);
                  String checkNameValue = result.getString(checkName);
                  String statusValue = result.getString(status);
                  String descriptionValue = result.getString(description);
                  String remediationValue = result.isNull(remediation) ? null : result.getString(remediation);
                  String severityValue = result.getString(severity);
                  long auditedAtValue = result.getLong(auditedAt);
                  list.add(
                          new ConfigAuditResultEntity(
                                  idValue,
                                  auditTierValue,
                                  checkNameValue,
                                  statusValue,
                                  descriptionValue,
                                  remediationValue,
                                  severityValue,
                                  auditedAtValue
                          )
                  );
               }
            } finally {
               // The cursor is closed first and the query released after it, so nothing still
               // reads from the query once it is given back.
               result.close();
               // Released once the cursor is closed, so this case must be called only once.
               queryStatement.release();
            }
            // Both close and release have run by now, so the list is fully built and no longer
            // depends on the cursor.
            return list;
         }
         // Reached for caseIndex 2 and any other value except 0 and 1.
         default: {
            // Same reading as case 0, including leaving queryStatement held; for caseIndex 2,
            // finalize() is where it gets released.
            final Cursor result = DBUtil.query(this.holder.database, this.queryStatement, false);
            java.util.List<ConfigAuditResultEntity> list = null;
            try {
               int id = CursorUtil.getColumnIndexOrThrow(result, "id");
               int auditTier = CursorUtil.getColumnIndexOrThrow(result, "auditTier");
               int checkName = CursorUtil.getColumnIndexOrThrow(result, "checkName");
               int status = CursorUtil.getColumnIndexOrThrow(result, "status");
               int description = CursorUtil.getColumnIndexOrThrow(result, "description");
               int remediation = CursorUtil.getColumnIndexOrThrow(result, "remediation");
               int severity = CursorUtil.getColumnIndexOrThrow(result, "severity");
               int auditedAt = CursorUtil.getColumnIndexOrThrow(result, "auditedAt");
               list = new ArrayList(result.getCount());

               while(result.moveToNext()) {
                  String idValue = result.getString(id);
                  String auditTierValue = result.getString(auditTier);
                  String checkNameValue = result.getString(checkName);
                  String statusValue = result.getString(status);
                  String descriptionValue = result.getString(description);
                  String remediationValue = result.isNull(remediation) ? null : result.getString(remediation);
                  String severityValue = result.getString(severity);
                  long auditedAtValue = result.getLong(auditedAt);
                  list.add(
                          new ConfigAuditResultEntity(
                                  idValue,
                                  auditTierValue,
                                  checkNameValue,
                                  statusValue,
                                  descriptionValue,
                                  remediationValue,
                                  severityValue,
                                  auditedAtValue
                          )
                  );
               }
            } finally {
               // Only the cursor is closed; queryStatement stays usable for a later call().
               result.close();
            }
            return list;
         }
      }
   }

   @Override
   public void finalize() throws Throwable {
      // Releases for cases 0 and 2, whose call() leaves the query held; case 1 already released it
      // and defers to super.finalize().
      switch (caseIndex) {
         case 0:
            this.queryStatement.release();
            return;
         // The runtime invokes finalize() at most once per object, so this release happens once
         // for a caseIndex 2 instance.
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
