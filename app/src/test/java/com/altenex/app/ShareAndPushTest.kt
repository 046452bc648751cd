/*
 * Checks that push messages from an ntfy topic and content shared into MainActivity with
 * ACTION_SEND both become chat turns. The init block enrolls the app in prefs, with the ntfy topic
 * and server URL, before any activity starts. Activities and the listener service are driven with
 * Robolectric's builders, and the results are read from the turns StandInBackend received. Two
 * nested helpers support the shared-file tests: a PdfRenderer shadow with one fixed page, and a
 * ContentProvider that reports MIME types by path.
 */
package com.altenex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import app.di.AppComponent
import backend.StandInBackend
import com.altenex.app.service.AlteNexListenerService
import com.altenex.app.ui.MainActivity
import ntfy.NtfyStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Push messages and content shared from other apps reach the chat (MainActivity, the listener service, the stand-ins). */
@RunWith(AndroidJUnit4::class)
class ShareAndPushTest {
    /**
     * No activity of its own; it attaches to the ones the tests build through Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = StandInBackend()
    private val ntfy = NtfyStandIn()
    /**
     * Plain values, resolved once per test instance, since each test sees one application.
     */
    private val app = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    private val component = app.generatedComponent() as AppComponent

    /**
     * Runs for each test instance before any test method, so every activity and service below
     * starts enrolled.
     */
    init {
        backend.deviceTokens += "share-token"
        // The app's scheduled scans would otherwise run beside the test, against its stand-ins.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        component.prefsProvider.get().edit().putBoolean("is_enrolled", true).putBoolean("onboarding_done", true)
            .putString("worker_base_url", backend.url).putString("device_token", "share-token")
            .putString("ntfy_topic", "device-7").putString("ntfy_base_url", ntfy.url).commit()
    }

    @After
    fun stop() {
        // Both servers are closed so neither leaves a socket open for the next test.
        ntfy.close()
        backend.close()
    }

    /**
     * Substring match, so a prefix such as "[Photo ID: " is enough.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each request's last user turn as a string, in request order.
     */
    private fun userTurns() = backend.chatRequests.map { (body, _) ->
        @Suppress("UNCHECKED_CAST")
        (body["messages"] as List<Map<String, Any?>>).last { it["role"] == "user" }["content"].toString()
    }

    @Test
    fun aPushMessageAskingForAResponseIsAnsweredInTheChatAndOneWithoutStaysOut() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // create and startCommand start the service, which subscribes to the device's topic.
        val service = Robolectric.buildService(AlteNexListenerService::class.java).create().startCommand(0, 1)
        // Waits for the subscription, since a message published before it would not reach the
        // service.
        compose.waitUntil(5_000) { ntfy.subscriberCount("device-7") == 1 }
        // A plain message, with no ack_required, must not become a chat turn.
        ntfy.publish("device-7", "Nightly backup finished")
        // JSON with ack_required true; its body is sent to the assistant.
        ntfy.publish("device-7", """{"body":"Work Order WO-0001 is late","ack_required":true}""")
        waitForText("You said: Work Order WO-0001 is late")
        // Only the acknowledged message reached the backend.
        assertEquals(listOf("Work Order WO-0001 is late"), userTurns())
        // Destroying the service ends its subscription before the servers close.
        service.destroy()
    }

    @Test
    fun sharedTextAndImageReachTheChatOnColdStartAndWhileRunning() {
        // Text shared on cold start, delivered as the launch intent.
        val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Please check PO-0001")
        val activity = Robolectric.buildActivity(MainActivity::class.java, text).setup()
        waitForText("You said: Please check PO-0001")
        // A rotation recreates the activity with the same intent: the share is not sent again.
        activity.recreate()

        // Encodes a 40×30 bitmap as PNG bytes for the shared stream.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://shared.test/label.png")
        // Keyed by the URI's path, here "/label.png", the value getType returns for it.
        SharedFiles.types[uri.path!!] = "image/png"
        // Registers the provider under the URI's authority so the resolver can ask it for the
        // type.
        Robolectric.setupContentProvider(SharedFiles::class.java, "shared.test")
        // The resolver serves the PNG bytes for this URI; the provider itself never opens files.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
        // newIntent delivers the share to the running activity instead of starting it again.
        activity.newIntent(
            Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
        )
        waitForText("You said: [Photo ID: ")
        // Two turns: the text, sent once despite the recreate, and the image.
        assertEquals(2, userTurns().size)
        assertTrue(userTurns()[1].contains("[Photo ID: "))
        // The image turn carries the photo id together with the analysis prompt.
        assertTrue(userTurns()[1].contains("Analyze this photo"))
    }

    @Test
    @Config(shadows = [OnePagePdf::class, OnePagePdf.Page::class])
    fun aSharedPdfReachesTheChatAsItsFirstPage() {
        val uri = Uri.parse("content://shared.test/order.pdf")
        SharedFiles.types[uri.path!!] = "application/pdf"
        Robolectric.setupContentProvider(SharedFiles::class.java, "shared.test")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream("%PDF-1.4".toByteArray()) }
        // Cold start with a PDF share; the shadow below lets its page render.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)).setup()
        waitForText("You said: [Photo ID: ")
        // single() also asserts the PDF became exactly one turn, sent like a photo with a "Shared
        // PDF" note.
        assertTrue(userTurns().single().contains("Shared PDF"))
    }

    /** The device's PDF renderer, which Robolectric lacks: every document has one blank A6 page. */
    @Implements(PdfRenderer::class)
    class OnePagePdf {
        /**
         * Accepts any descriptor and reads nothing from it.
         */
        @Implementation
        fun __constructor__(input: ParcelFileDescriptor) {}

        /**
         * One page, so only index 0 is ever opened.
         */
        @Implementation
        fun getPageCount() = 1

        /**
         * newInstanceOf creates a Page without its real constructor; its methods are served by the
         * Page shadow.
         */
        @Implementation
        fun openPage(index: Int): PdfRenderer.Page = Shadow.newInstanceOf(PdfRenderer.Page::class.java)

        @Implementation
        fun close() {}

        @Implements(PdfRenderer.Page::class)
        class Page {
            /**
             * Fixed page size, whatever the input.
             */
            @Implementation
            fun getWidth() = 298

            @Implementation
            fun getHeight() = 420

            /**
             * Draws nothing, leaving the destination bitmap as the caller created it.
             */
            @Implementation
            fun render(destination: android.graphics.Bitmap, clip: android.graphics.Rect?, transform: android.graphics.Matrix?, mode: Int) {}

            @Implementation
            fun close() {}
        }
    }

    /** Another app's files: their types, as a content provider answers them (Robolectric serves the streams). */
    class SharedFiles : ContentProvider() {
        /**
         * Static, so tests fill it before calling setupContentProvider.
         */
        companion object {
            val types = mutableMapOf<String, String>()
        }

        /**
         * Null for any path not registered in types.
         */
        override fun getType(uri: Uri) = types[uri.path]
        override fun onCreate() = true
        /**
         * Only types are answered; queries, inserts, deletes and updates do nothing.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
