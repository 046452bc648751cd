/*
 * Runs one ERP gap scan. `doWork` first calls `reactivateDue` with the current time, then runs
 * four checks in a fixed order, then prunes with a seven-day cutoff. Each check catches its own
 * exceptions, so a failing query only loses that check's findings and the remaining checks still
 * run. Every check follows the same pattern: query the ERP through `FrappeListQueries`, then look
 * up each returned row in `DataGapDao` by (docType, docName, fieldName), and insert a pending
 * entity only when no record exists for that key.
 */
package com.altenex.app.worker

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.altenex.app.data.local.FrappeListQueries
import com.altenex.app.data.local.dao.DataGapDao
import com.altenex.app.data.local.entity.DataGapEntity
import app.remote.erp.FrappeApi
import app.logging.AppLogger
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Scans the ERP for data gaps (missing required fields, negative stock, stale drafts,
 * unreconciled payments) and records each new one as a pending [DataGapEntity].
 */
@HiltWorker
class DataGapWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val frappeApi: FrappeApi?,
    private val dataGapDao: DataGapDao,
) : CoroutineWorker(context, params) {

    companion object {
        /**
         * These eight document types are scanned by `checkDocTypes`. Adding a type costs one
         * DocType metadata request, plus one list request per required field, on every run.
         */
        private val docTypes = listOf(
            "Purchase Invoice", "Sales Invoice", "Purchase Order", "Sales Order",
            "Stock Entry", "Material Request", "Purchase Receipt", "Delivery Note"
        )
    }

    override suspend fun doWork(): Result {
        // A null `FrappeApi` ends the run as succeeded without scanning or pruning, so WorkManager
        // neither retries nor records a failure.
        val api = frappeApi ?: run {
            AppLogger.logger.info("DataGapWorker: not enrolled, skipping")
            return Result.success()
        }

        return try {
            dataGapDao.reactivateDue(System.currentTimeMillis())
            checkDocTypes(api)
            checkNegativeStock(api)
            checkStaleDrafts(api)
            checkUnreconciledPayments(api)
            // This is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before now, computed as `Long` to
            // match `currentTimeMillis`. Pruning happens only after all four checks have finished.
            val weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            dataGapDao.pruneOld(weekAgo)
            AppLogger.logger.info("DataGapWorker: completed gap check")
            Result.success()
        } catch (e: Exception) {
            AppLogger.logger.fatal(e, "DataGapWorker: unexpected error")
            Result.failure()
        }
    }

    /**
     * For each listed type, this reads its DocType metadata and keeps fields whose `reqd` is
     * `true` or numerically 1, excluding child-table types. It then asks the ERP for documents
     * where that field is unset and records one gap per document and field.
     */
    private suspend fun checkDocTypes(api: FrappeApi) {
        for (docType in docTypes) {
            try {
                val docResp = api.getDocument("DocType", docType)
                // A failed metadata request skips only this doc type. The loop continues with the
                // next one.
                if (!docResp.isSuccessful) {
                    AppLogger.logger.warn("DataGapWorker: DocType fetch failed for %s: %d", docType, docResp.code())
                    continue
                }
                val data = docResp.body()?.data
                // If `fields` is absent or not a list, the doc type is skipped without a log line.
                val fields = data?.get("fields") as? List<Map<String, Any>> ?: continue

                // Required, non-table fields only; child tables cannot be filtered with "is not set".
                val requiredFields = fields
                    .filter { it["reqd"] == true || (it["reqd"] as? Number)?.toInt() == 1 }
                    .filter {
                        // A missing `fieldtype` becomes an empty string, which is not a table
                        // type, so that field is kept.
                        val fieldType = (it["fieldtype"] as? String) ?: ""
                        if (fieldType == "Table" || fieldType == "Table MultiSelect") {
                            AppLogger.logger.info("[gap-check] skipping Table field: %s.%s", docType, it["fieldname"] as? String ?: "<unknown>")
                            return@filter false
                        }
                        true
                    }
                    .mapNotNull { it["fieldname"] as? String }

                for (fieldName in requiredFields) {
                    try {
                        // The filter JSON is built by interpolation. For example, fieldName
                        // `supplier` gives `[["supplier","is","not set"]]`.
                        val filters = """[["$fieldName","is","not set"]]"""
                        // Only `name` is requested, and at most 50 documents are returned per
                        // field per run.
                        val listResp = FrappeListQueries.fetchList(api, docType, """["name"]""", filters, 50)
                        // A failed list request silently skips this field. No gap is recorded for
                        // it.
                        if (!listResp.isSuccessful) continue

                        val docs = listResp.body()?.data ?: emptyList()
                        for (doc in docs) {
                            val docName = doc["name"] as? String ?: continue
                            // Checking for an existing record first stops repeated runs from
                            // inserting duplicates. Each new row gets a fresh random UUID, so the
                            // id cannot serve as the deduplication key.
                            if (dataGapDao.findExisting(docType, docName, fieldName) == null) {
                                dataGapDao.insertIfNew(
                                    DataGapEntity(
                                        id = UUID.randomUUID().toString(),
                                        docType = docType,
                                        docName = docName,
                                        fieldName = fieldName,
                                        description = "$docType $docName is missing required field: $fieldName",
                                        severity = "warning",
                                        status = "pending",
                                        dismissedReason = null,
                                        remindAt = null,
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Catching per field means one bad field does not stop the other fields of
                        // the same doc type.
                        AppLogger.logger.error(e, "DataGapWorker: error checking field %s on %s", fieldName, docType)
                    }
                }
            } catch (e: Exception) {
                AppLogger.logger.error(e, "DataGapWorker: error processing docType %s", docType)
            }
        }
    }

    /**
     * This flags up to 50 `Bin` rows with negative `actual_qty`. It is the only check that records
     * gaps with severity `critical`.
     */
    private suspend fun checkNegativeStock(api: FrappeApi) {
        try {
            val filters = """[["actual_qty","<",0]]"""
            val resp = FrappeListQueries.fetchList(api, "Bin", """["name","item_code","warehouse","actual_qty"]""", filters, 50)
            if (!resp.isSuccessful) return

            val rows = resp.body()?.data ?: emptyList()
            for (row in rows) {
                val name = row["name"] as? String ?: continue
                val item = row["item_code"] as? String ?: ""
                val warehouse = row["warehouse"] as? String ?: ""
                // The quantity is rendered with `toString`. Missing item, warehouse or quantity
                // values appear as empty text in the description instead of skipping the row.
                val qty = row["actual_qty"]?.toString() ?: ""

                if (dataGapDao.findExisting("Bin", name, "actual_qty") == null) {
                    dataGapDao.insertIfNew(
                        DataGapEntity(
                            id = UUID.randomUUID().toString(),
                            docType = "Bin",
                            docName = name,
                            fieldName = "actual_qty",
                            description = "Negative stock: $item in $warehouse ($qty)",
                            severity = "critical",
                            status = "pending",
                            dismissedReason = null,
                            remindAt = null,
                        )
                    )
                }
            }
        } catch (e: Exception) {
            AppLogger.logger.error(e, "DataGapWorker: error checking negative stock")
        }
    }

    private suspend fun checkStaleDrafts(api: FrappeApi) {
        try {
            // `Locale.US` keeps the digits ASCII. Formatting uses the device's default time zone,
            // so the cutoff is local time sent as text for the server to compare with `creation`.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            val cutoff = sdf.format(Date(weekAgo))
            // `docstatus` 0 is a Frappe draft. Only Purchase Invoices are checked, with at most 20
            // per run.
            val filters = """[["docstatus","=",0],["creation","<","$cutoff"]]"""
            val resp = FrappeListQueries.fetchList(api, "Purchase Invoice", """["name","creation"]""", filters, 20)
            if (!resp.isSuccessful) return

            val rows = resp.body()?.data ?: emptyList()
            for (row in rows) {
                val name = row["name"] as? String ?: continue
                // `docstatus` serves as the field key for stale-draft gaps. Each draft is
                // therefore recorded once, however long it stays a draft.
                if (dataGapDao.findExisting("Purchase Invoice", name, "docstatus") == null) {
                    dataGapDao.insertIfNew(
                        DataGapEntity(
                            id = UUID.randomUUID().toString(),
                            docType = "Purchase Invoice",
                            docName = name,
                            fieldName = "docstatus",
                            description = "Draft Purchase Invoice $name is over 7 days old",
                            severity = "warning",
                            status = "pending",
                            dismissedReason = null,
                            remindAt = null,
                        )
                    )
                }
            }
        } catch (e: Exception) {
            AppLogger.logger.error(e, "DataGapWorker: error checking stale draft invoices")
        }
    }

    private suspend fun checkUnreconciledPayments(api: FrappeApi) {
        try {
            // This selects submitted Payment Entries (`docstatus` 1) with a positive unallocated
            // amount, at most 20 per run.
            val filters = """[["unallocated_amount",">",0],["docstatus","=",1]]"""
            val resp = FrappeListQueries.fetchList(api, "Payment Entry", """["name","unallocated_amount"]""", filters, 20)
            if (!resp.isSuccessful) return

            val rows = resp.body()?.data ?: emptyList()
            for (row in rows) {
                val name = row["name"] as? String ?: continue
                // The amount goes into the description as text, and is empty when the field is
                // missing.
                val amount = row["unallocated_amount"]?.toString() ?: ""
                if (dataGapDao.findExisting("Payment Entry", name, "unallocated_amount") == null) {
                    dataGapDao.insertIfNew(
                        DataGapEntity(
                            id = UUID.randomUUID().toString(),
                            docType = "Payment Entry",
                            docName = name,
                            fieldName = "unallocated_amount",
                            description = "Unreconciled Payment Entry $name (unallocated: $amount)",
                            severity = "warning",
                            status = "pending",
                            dismissedReason = null,
                            remindAt = null,
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // As in the other checks, the error is only logged, so `doWork` still goes on to prune
            // and report success.
            AppLogger.logger.error(e, "DataGapWorker: error checking unreconciled payments")
        }
    }
}
