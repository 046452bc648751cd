/*
 * Exercises the ERP tools through the chat. A message names a tool and its JSON arguments; the
 * backend's LLM calls that tool, the app runs it against backend.erp, and the result goes back in
 * the next chat request. call() drives one such turn: it sends, answers the confirmation card for
 * a write, waits for two new chat requests and for the queue hint to clear, then returns the last
 * tool message. Tests then inspect the ERP's documents and files, the Room DAOs, and Robolectric's
 * alarm and notification shadows. The @Before step writes the enrolled prefs so every test opens
 * straight on the chat.
 */
package com.altenex.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import app.di.AppComponent
import app.guided.GuidedModeActive
import app.guided.GuidedModeOff
import backend.StandInBackend
import com.altenex.app.ui.MainActivity
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The 28 ERP tools through the chat: the LLM stand-in calls the tool a message names, the ERP stand-in answers. */
/** A phone-sized screen, so a confirmation card with several rows shows its buttons. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@RunWith(AndroidJUnit4::class)
class ErpToolsChatTest {
    /**
     * No activity of its own; it attaches to the one chat{} launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * One backend per test instance; its ERP documents are reset for each test.
     */
    private val backend = StandInBackend()
    /**
     * The backend's in-memory ERP; docs are keyed by doctype, then by document name.
     */
    private val erp get() = backend.erp
    private val app get() = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    private val component get() = app.generatedComponent() as AppComponent
    private val prefs get() = component.prefsProvider.get()
    private val db get() = component.databaseProvider.get()

    /**
     * Runs before every test, so each one starts enrolled with the token the backend accepts.
     */
    @Before
    fun enrolled() {
        backend.deviceTokens += "tools-token"
        // The app's scheduled scans would otherwise run beside the test, against its stand-ins.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        prefs.edit().putBoolean("is_enrolled", true).putBoolean("onboarding_done", true)
            .putString("worker_base_url", backend.url).putString("device_token", "tools-token")
            .putString("ntfy_topic", "t").commit()
    }

    @After
    fun stop() {
        // A failure closing the backend is swallowed so it cannot hide the test's own result.
        runCatching { backend.close() }
    }

    /**
     * Every test body runs inside this, so the activity lives for the whole test and is destroyed
     * after it.
     */
    private fun chat(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /**
     * Checks once without waiting; callers wrap it in waitUntil.
     */
    private fun shown(text: String, substring: Boolean = true) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Sends [text] and, for a write, answers the confirmation card with [answer]; waits until the turn is
     * over and returns the tool result the LLM stand-in was given.
     */
    private fun call(text: String, answer: String? = null): String {
        // Request count before sending, so the wait below counts only this turn's requests.
        val before = backend.chatRequests.size
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        // For a write, waits for a button whose whole text is the answer, such as "Confirm" or
        // "Cancel", and taps it.
        if (answer != null) {
            compose.waitUntil(15_000) { shown(answer, substring = false) }
            compose.onNodeWithText(answer).performClick()
        }
        // The main looper runs the view model's coroutines while the stand-ins answer.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); backend.chatRequests.size >= before + 2 }
        // The queue hint disappears only when the turn has fully ended, so the chat is free for
        // the next call.
        compose.waitUntil(15_000) { !shown("Type to queue your next message") }
        @Suppress("UNCHECKED_CAST")
        val messages = backend.chatRequests.last().first["messages"] as List<Map<String, Any?>>
        // The last tool-role message in the final request; last() throws if the turn made no tool
        // call.
        return messages.last { it["role"] == "tool" }["content"] as String
    }

    /**
     * Throws if the doctype or the document is absent, failing the test at once.
     */
    private fun doc(docType: String, name: String) = erp.docs[docType]!![name]!!

    @Test
    fun readToolsAnswerFromTheErp() = chat {
        assertTrue(call("""erpnext_search {"doctype": "Customer", "query": "acme"}""").contains("Acme Corp"))
        assertTrue(call("""erpnext_get {"doctype": "Item", "name": "ITEM-001"}""").contains("Steel Bolt M8"))
        val listed = call("""erpnext_list {"doctype": "Item", "fields": ["name", "item_name"], "filters": [["item_group", "=", "Raw Material"]], "order_by": "name desc", "limit": 5}""")
        // Exact JSON: only the requested fields, and the filter leaves ITEM-002 as the single
        // match.
        assertEquals("""{"results":[{"name":"ITEM-002","item_name":"Aluminium Plate 2mm"}]}""", listed)
        assertTrue(call("""get_next_job {"workstation": "Saw 1"}""").contains("JC-0001"))
        val status = call("""get_work_order_status {"work_order_name": "WO-0001"}""")
        assertTrue(status, status.contains("In Process") && status.contains("JC-0001"))
        // The ERP now refuses Supplier; the tool result becomes an "ERROR:" string, and the chat
        // shows a ✗ line for it.
        erp.forbidden += "Supplier"
        assertEquals("ERROR: Not permitted: Supplier", call("""erpnext_get {"doctype": "Supplier", "name": "Bolt Supplies Ltd"}"""))
        compose.waitUntil(5_000) { shown("✗ erpnext_get: Not permitted: Supplier") }
    }

    @Test
    fun confirmedWritesChangeTheErpAndShowTheUndoBanner() = chat {
        // "Confirm" lets the update through; the result JSON starts with the "updated" key.
        assertTrue(call("""erpnext_update {"doctype": "Item", "name": "ITEM-001", "fields": {"item_name": "Steel Bolt M10"}}""", "Confirm").startsWith("{\"updated\""))
        assertEquals("Steel Bolt M10", doc("Item", "ITEM-001")["item_name"])
        assertTrue(shown("Saved Item · ITEM-001") && shown("UNDO"))
        // The undo window closes by itself after five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.waitUntil(5_000) { !shown("UNDO") }

        call("""erpnext_submit {"doctype": "Purchase Invoice", "name": "PINV-0001"}""", "Confirm")
        assertEquals(1, doc("Purchase Invoice", "PINV-0001")["docstatus"])
        // Makes a Delivery Note from SO-0001 and submits it in one call, so its docstatus is 1.
        val made = call("""erpnext_make {"method": "erpnext.selling.doctype.sales_order.sales_order.make_delivery_note", "source_name": "SO-0001", "submit": true}""", "Confirm")
        // single() also asserts that this call created exactly one Delivery Note.
        val note = erp.docs["Delivery Note"]!!.values.single()
        assertEquals(listOf("SO-0001", "Acme Corp", 1), listOf(note["sales_order"], note["customer"], note["docstatus"]))
        // The banner names the source document, SO-0001, not the new note's own name.
        assertTrue(made, made.contains("\"submitted\":true") && shown("Saved Delivery Note · SO-0001"))
        // UNDO closes the banner and asks the assistant to reverse the write.
        compose.onNodeWithText("UNDO").performClick()
        // UNDO sends a chat message naming the tool and the document to reverse.
        compose.waitUntil(15_000) { shown("You said: Undo the last change: erpnext_make on Delivery Note SO-0001.") }
        assertTrue(!shown("UNDO"))
    }

    @Test
    fun jobCardToolsWriteTheJobCardAndTheProcedureLog() = chat {
        call("""start_job {"job_card_name": "JC-0001"}""", "Confirm")
        assertEquals("Work In Progress", doc("Job Card", "JC-0001")["status"])
        call("""progress_job {"job_card_name": "JC-0001", "completed_qty": 4, "notes": "half way"}""", "Confirm")
        // The parsed JSON gives numbers back as Doubles, so the quantity 4 reads as 4.0.
        assertEquals(listOf(4.0, "half way"), doc("Job Card", "JC-0001").let { listOf(it["completed_qty"], it["notes"]) })
        call("""complete_job {"job_card_name": "JC-0001"}""", "Confirm")
        assertEquals("Completed", doc("Job Card", "JC-0001")["status"])
        call("""log_procedure_completion {"procedure_name": "SP-CUTTING", "duration_mins": 12, "steps_completed": 2}""", "Confirm")
        val log = erp.docs["Station Procedure Log"]!!.values.single()
        // Duration and guided_mode also read back as Doubles.
        assertEquals(listOf("SP-CUTTING", 12.0, 1.0), listOf(log["procedure"], log["actual_duration_mins"], log["guided_mode"]))
    }

    @Test
    fun scriptedRunCreatesWithConfirmFindsItAndCancelWritesNothing() = chat {
        call("""erpnext_create {"doctype": "Item", "fields": {"item_name": "Copper Washer", "item_group": "Hardware"}}""", "Confirm")
        // The ERP assigns the new Item's name, so the item is found by item_name.
        val created = erp.docs["Item"]!!.values.single { it["item_name"] == "Copper Washer" }
        val found = call("""erpnext_list {"doctype": "Item", "fields": ["name", "item_name"], "filters": [["item_name", "like", "%Copper%"]]}""")
        assertTrue(found, found.contains(created["name"] as String))
        // Snapshot of every document as a string; toMap copies each doctype's map so later writes
        // cannot change the snapshot.
        val before = erp.docs.mapValues { it.value.toMap() }.toString()
        // Cancelling returns this fixed string to the LLM, and the snapshot check below shows
        // nothing was written.
        assertEquals("CANCELLED: user_declined_write", call("""erpnext_create {"doctype": "Item", "fields": {"item_name": "Brass Nut"}}""", "Cancel"))
        assertEquals(before, erp.docs.mapValues { it.value.toMap() }.toString())
        // The cancelled write is also shown in the chat as its own line.
        compose.waitUntil(5_000) { shown("○ erpnext_create cancelled") }
    }

    @Test
    fun keywordToolsAddSearchAndCleanUp() = chat {
        call("""keyword_add {"realWord": "Zebra Metals", "codeword": "apple", "category": "supplier"}""", "Confirm")
        // keyword_add writes the app's local keyword table, not the ERP.
        assertEquals("apple", runBlocking { db.keywordEntryDao().findByRealWord("Zebra Metals") }!!.codeword)
        val found = call("""keyword_search_occurrences {"realWord": "Bolt Supplies", "doctypes": ["Supplier", "Purchase Invoice", "Customer"]}""")
        // Only the doctypes listed are searched; Customer has no match, so it is absent from the
        // result.
        assertTrue(found, found.contains("\"doctype\":\"Supplier\"") && found.contains("PINV-0001") && !found.contains("Customer"))
        call("""keyword_cleanup_occurrence {"doctype": "Supplier", "docName": "Bolt Supplies Ltd", "fieldName": "supplier_name", "oldValue": "Bolt Supplies Ltd", "newValue": "banana"}""", "Confirm")
        // The cleanup replaced the field's old value with the given codeword.
        assertEquals("banana", doc("Supplier", "Bolt Supplies Ltd")["supplier_name"])
    }

    @Test
    fun guidedModeIsEnteredAndLeft() = chat {
        assertTrue(call("""get_procedure {"station": "Saw 1"}""").contains("SP-CUTTING"))
        // No answer is passed: entering guided mode asks for no confirmation.
        val entered = call("""enter_guided_mode {"procedure_name": "SP-CUTTING"}""")
        assertTrue(entered, entered.contains("\"total_steps\":2") && entered.contains("Inspect the saw blade"))
        val state = component.guidedModeManagerProvider.get().state
        // The cast fails unless the manager's state switched to active with both steps loaded.
        assertEquals(listOf(1, 2), (state.value as GuidedModeActive).steps.map { it.stepNumber })
        call("""exit_guided_mode {}""")
        // After exit the state is the GuidedModeOff object again.
        assertEquals(GuidedModeOff, state.value)
    }

    @Test
    fun procedureStepsAreReadPatchedAddedAndDeleted() = chat {
        // A read; it needs no confirmation.
        assertTrue(call("""get_procedure_step {"procedure_name": "SP-CUTTING", "step_number": 2}""").contains("Clamp the plate"))
        call("""update_procedure_step {"procedure_name": "SP-CUTTING", "step_number": 2, "patch": {"instruction": "Clamp it twice."}}""", "Confirm")
        // The new step goes in after step 1 and becomes step 2, pushing the clamp step to 3.
        call("""add_procedure_step {"procedure_name": "SP-CUTTING", "after_step": 1, "instruction": "Wear gloves.", "safety_critical": true}""", "Confirm")
        // Deleting step 1 renumbers the rest, so the gloves step becomes 1 and the clamp step 2.
        call("""delete_procedure_step {"procedure_name": "SP-CUTTING", "step_number": 1}""", "Confirm")
        val procedure = doc("Station Procedure", "SP-CUTTING")
        val steps = (procedure["steps"] as List<*>).map { it as Map<*, *> }
        assertEquals(listOf(1.0 to "Wear gloves.", 2.0 to "Clamp it twice."), steps.map { (it["step_number"] as Number).toDouble() to it["instruction"] })
        // After the three confirmed step writes, the procedure's version reads 4.
        assertEquals(4, (procedure["version"] as Number).toInt())
    }

    @Test
    fun stockReportsAreComputedFromTheErpDocuments() = chat {
        val balance = call("""erpnext_report {"report_name": "Stock Balance", "filters": {"item_code": "ITEM-001"}}""")
        // The item_code filter keeps only ITEM-001, with its quantity 120 computed from the ERP's
        // documents.
        assertTrue(balance, balance.contains("\"actual_qty\":120") && !balance.contains("ITEM-002"))
        assertTrue(call("""erpnext_report {"report_name": "Item Shortage Summary"}""").contains("\"shortage_qty\":4"))
        // A report the ERP does not know comes back as an "ERROR:" string rather than failing the
        // turn.
        assertTrue(call("""erpnext_report {"report_name": "Sales Analytics"}""").startsWith("ERROR: Unknown report"))
    }

    @Test
    fun aStagedPhotoIsAttachedToTheDocument() = chat {
        val id = UUID.randomUUID().toString()
        // Stages three bytes in the app's photo store under a fresh id, as a shared photo would
        // be.
        component.photoStoreProvider.get().files[id] = File(app.cacheDir, "blade.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The message carries the same "[Photo ID: …]" prefix a shared photo gets.
        call("""[Photo ID: $id] attach_photo_to_doc {"photo_id": "$id", "doctype": "Item", "docname": "ITEM-001"}""", "Confirm")
        val file = erp.files.single()
        assertEquals(listOf("Item", "ITEM-001", "blade.jpg"), listOf(file.docType, file.docName, file.fileName))
        // The ERP received the staged file's exact bytes under its original file name.
        assertTrue(file.bytes.contentEquals(byteArrayOf(1, 2, 3)))
    }

    @Test
    fun remindersAreSetListedFiredAndCancelled() = chat {
        // Robolectric's AlarmManager shadow, which records scheduled alarms without firing them.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        call("""set_reminder {"message": "Check the stock", "trigger_time": "2030-01-01 16:00"}""", "Confirm")
        val reminder = runBlocking { db.reminderDao().getPending() }.single()
        assertEquals("Check the stock", reminder.message)
        // The alarm is scheduled for exactly the stored trigger time.
        assertEquals(reminder.triggerAtMs, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        assertTrue(call("""list_reminders {}""").contains(reminder.id))
        // Its alarm fires: the notification shows the message.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is posted off the main thread, so the looper is idled on each poll.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); notifications.allNotifications.isNotEmpty() }
        // "android.text" is the notification's body extra, which must hold the reminder's message.
        assertEquals("Check the stock", notifications.allNotifications.single().extras.getCharSequence("android.text").toString())
        call("""cancel_reminder {"reminder_id": "${reminder.id}"}""", "Confirm")
        assertTrue(runBlocking { db.reminderDao().getPending() }.isEmpty())
        // Cancelling also removes the alarm, leaving none scheduled.
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun aWriteWhileTheErpIsUnreachableIsQueued() = chat {
        compose.onNode(hasSetTextAction()).performTextInput("hello")
        compose.onNodeWithContentDescription("Send").performClick()
        // This first turn builds the chat's client against the working URL.
        compose.waitUntil(15_000) { shown("You said: hello") }
        // The chat has its API; the ERP's is built on first use, now against a closed port.
        val closed = ServerSocket(0).use { it.localPort }
        // Only the ERP client, built on first use, picks up this URL; the chat keeps working.
        prefs.edit().putString("worker_base_url", "http://localhost:$closed/").commit()
        val result = call("""erpnext_update {"doctype": "Item", "name": "ITEM-001", "fields": {"item_name": "Steel Bolt M10"}}""", "Confirm")
        // The failed write is queued, and the LLM is told so by a result starting
        // "QUEUED_OFFLINE".
        assertTrue(result, result.startsWith("QUEUED_OFFLINE"))
        // Long.MAX_VALUE as the cutoff returns every queued operation, whatever its due time.
        val queued = runBlocking { db.offlineQueueDao().getDue(Long.MAX_VALUE) }.single()
        assertEquals(listOf("update", "Item", "ITEM-001"), listOf(queued.operationType, queued.docType, queued.docName))
        assertTrue(queued.payload.contains("Steel Bolt M10"))
        // The ERP document is unchanged because the write never reached it.
        assertEquals("Steel Bolt M8", doc("Item", "ITEM-001")["item_name"])
        compose.waitUntil(5_000) { shown("erpnext_update queued (offline)") }
    }
}
