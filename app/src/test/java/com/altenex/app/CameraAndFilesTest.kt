/*
 * Drives MainActivity's chat through Compose for the camera route (photo and text scan) and the
 * attach icon. A StandInCamera set on ScannerCamera.current supplies the image and scanned text,
 * and StandInBackend answers the chat. Tests type, click and wait for texts on screen, then read
 * backend.chatRequests to see what each user turn sent. Attachments go through a content URI whose
 * bytes the shadow content resolver returns and whose type ShareAndPushTest.SharedFiles serves.
 * ScannerCamera.current must be set before the camera opens and is cleared after each test.
 */
package com.altenex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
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
import app.ui.scanner.ScannerCamera
import backend.StandInBackend
import camera.StandInCamera
import com.altenex.app.ui.MainActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The camera route (photo, scan) and the attach icon, through the chat, with the stand-in camera and backend. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@RunWith(AndroidJUnit4::class)
class CameraAndFilesTest {
    /**
     * An empty rule: ActivityScenario launches the activity, and the rule is used only to find
     * nodes and wait.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = StandInBackend()
    private val app get() = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    private val component get() = app.generatedComponent() as AppComponent
    /**
     * A 40 × 30 bitmap compressed as JPEG at quality 90 serves as the image for both the camera
     * and the attach tests.
     */
    private val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    private val camera = StandInCamera(image = jpeg, text = "ITEM-001 Steel Bolt M8")

    @Before
    fun enrolled() {
        backend.deviceTokens += "camera-token"
        // The app's scheduled scans would otherwise run beside the test, against its stand-ins.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Marks the app enrolled and past onboarding, so MainActivity opens straight into the chat
        // against this backend.
        component.prefsProvider.get().edit().putBoolean("is_enrolled", true).putBoolean("onboarding_done", true)
            .putString("worker_base_url", backend.url).putString("device_token", "camera-token")
            .putString("ntfy_topic", "t").commit()
        // The scanner reads this static, so it must be set before the camera opens and reset in
        // stop().
        ScannerCamera.current = camera
    }

    @After
    fun stop() {
        ScannerCamera.current = null
        // runCatching keeps a failing close from hiding the test's own failure.
        runCatching { backend.close() }
    }

    /**
     * Launches MainActivity, runs the test body, then closes the scenario.
     */
    private fun chat(block: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use(block)

    /**
     * Matches substrings and checks for at least one node, so a text that appears twice still
     * counts.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = compose.waitUntil(15_000) { shown(text) }

    /**
     * For each chat request, the content of the last message with role "user", as a string; an
     * image turn comes out as its content list.
     */
    private fun userTurns() = backend.chatRequests.map { (body, _) ->
        @Suppress("UNCHECKED_CAST")
        (body["messages"] as List<Map<String, Any?>>).last { it["role"] == "user" }["content"].toString()
    }

    private fun openCamera() {
        // The permission is granted first, so the click opens the camera without a prompt; "Scan
        // text" shows it opened.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("Take photo").performClick()
        waitForText("Scan text")
    }

    /** Picks [bytes] of [type] with the attach icon, as the system's file picker returns it. */
    private fun attach(scenario: ActivityScenario<MainActivity>, name: String, type: String, bytes: ByteArray) {
        // The URI's path is the key under which both the type and the bytes are registered.
        val uri = Uri.parse("content://shared.test/$name")
        ShareAndPushTest.SharedFiles.types[uri.path!!] = type
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        compose.onNodeWithContentDescription("Attach file").performClick()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun scriptedRunTakesAPhotoGetsTheReplyAndAttachesItToAnErpDocument() = chat {
        openCamera()
        compose.onNodeWithText("Capture photo").performClick()
        // The backend's reply echoes the user turn, so this text shows the photo was sent under a
        // photo id.
        waitForText("You said: [Photo ID: ")
        val photo = camera.captures.single()
        // Captures are written under cacheDir/photos.
        assertEquals(app.cacheDir.resolve("photos"), photo.parentFile)
        // The photo went to the assistant as an image turn under its photo id.
        val turn = userTurns().single()
        assertTrue(turn, turn.contains("image_url") && turn.contains("data:image/jpeg;base64,"))
        // Reads the id from the first "[Photo ID: ...]" tag, the text up to the closing bracket.
        val id = Regex("\\[Photo ID: ([^]]+)]").find(turn)!!.groupValues[1]
        assertTrue(component.photoStoreProvider.get().files.containsKey(id))

        // The backend's chat turns a user message made of a tool name and JSON into a call of that
        // tool, here attach_photo_to_doc.
        compose.onNode(hasSetTextAction()).performTextInput("""[Photo ID: $id] attach_photo_to_doc {"photo_id": "$id", "doctype": "Item", "docname": "ITEM-001"}""")
        compose.onNodeWithContentDescription("Send").performClick()
        // Attaching to an ERP document waits for the user's Confirm before it writes.
        waitForText("Confirm")
        compose.onNodeWithText("Confirm").performClick()
        // The main looper is drained inside the wait, so the upload that Confirm starts can run.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); backend.erp.files.isNotEmpty() }
        val file = backend.erp.files.single()
        assertEquals(listOf("Item", "ITEM-001"), listOf(file.docType, file.docName))
        // The uploaded file carries exactly the stored photo's bytes.
        assertTrue(file.bytes.contentEquals(component.photoStoreProvider.get().files[id]!!.readBytes()))
    }

    @Test
    fun scannedTextGoesIntoTheChatAndAFailedScanOrCaptureStaysOnTheCamera() = chat {
        openCamera()
        // With no text, a scan shows "Nothing scanned" and sends nothing.
        camera.text = null
        compose.onNodeWithText("Scan text").performClick()
        waitForText("Nothing scanned")
        // With no image, capture fails: the camera screen stays open, nothing is captured, and no
        // chat request goes out.
        camera.image = null
        compose.onNodeWithText("Capture photo").performClick()
        compose.waitForIdle()
        assertTrue(shown("Scan text") && camera.captures.isEmpty() && backend.chatRequests.isEmpty())
        camera.text = "ITEM-001 Steel Bolt M8"
        compose.onNodeWithText("Scan text").performClick()
        // A scan that does return text goes out as one user turn prefixed "Scanned: ".
        waitForText("You said: Scanned: ITEM-001 Steel Bolt M8")
        assertEquals(listOf("Scanned: ITEM-001 Steel Bolt M8"), userTurns())
    }

    @Test
    fun aDeniedCameraPermissionStaysInTheChatAndBackLeavesTheCamera() = chat { scenario ->
        compose.onNodeWithContentDescription("Take photo").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // Answers the permission request with a denial directly on the activity.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // Runs what the denial posted, so the check below sees the screen after the result is
        // handled.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        // Denied, the camera never opens.
        assertFalse(shown("Scan text"))
        // Granted, the camera opens; its back arrow returns to the chat with nothing sent.
        openCamera()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(15_000) { !shown("Scan text") }
        compose.onNodeWithContentDescription("Take photo").assertExists()
        // Leaving the camera with Back captures nothing and sends nothing.
        assertTrue(camera.captures.isEmpty() && backend.chatRequests.isEmpty())
    }

    @Test
    @Config(shadows = [ShareAndPushTest.OnePagePdf::class, ShareAndPushTest.OnePagePdf.Page::class])
    fun attachedImageTextFileAndPdfReachTheChat() = chat { scenario ->
        Robolectric.setupContentProvider(ShareAndPushTest.SharedFiles::class.java, "shared.test")
        attach(scenario, "label.jpg", "image/jpeg", jpeg)
        waitForText("You said: [Photo ID: ")
        attach(scenario, "note.txt", "text/plain", "Please check PO-0001".toByteArray())
        waitForText("You said: Please check PO-0001")
        // The PDF's first page (rendered by the test's PdfRenderer shadow) goes as a photo.
        attach(scenario, "spec.pdf", "application/pdf", "%PDF-1.4\n%%EOF\n".toByteArray())
        waitForText("Shared PDF")
        // The PDF turn takes a render step, so the wait covers both its echo and a third chat
        // request.
        compose.waitUntil(15_000) { shown("You said: [Photo ID: ") && userTurns().size == 3 }
        val turns = userTurns()
        assertTrue(turns[0], turns[0].contains("[Photo ID: ") && turns[0].contains("image_url"))
        assertEquals("Please check PO-0001", turns[1])
        assertTrue(turns[2], turns[2].contains("Shared PDF"))
    }

    @Test
    fun anImageAttachedWhileAReplyRunsWaitsForIt() = chat { scenario ->
        Robolectric.setupContentProvider(ShareAndPushTest.SharedFiles::class.java, "shared.test")
        // A 1.5 s reply delay keeps the first reply running while the image is attached.
        backend.chatDelayMs = 1_500
        compose.onNode(hasSetTextAction()).performTextInput("first")
        compose.onNodeWithContentDescription("Send").performClick()
        // This hint shows while a reply is still running.
        waitForText("Type to queue your next message")
        attach(scenario, "label.jpg", "image/jpeg", jpeg)
        waitForText("You said: [Photo ID: ")
        // The photo's turn began after the reply: its context holds the first turn's answer.
        assertTrue(backend.chatRequests[1].first["messages"].toString().contains("You said:** first"))
    }
}
