package app.assistant.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.background.ConfigCheckHolder
import app.capture.ContentChannel
import app.capture.ContentChannel.ShareItem
import app.capture.PhotoProcessor
import app.capture.PhotoStore
import app.erp.tools.ConfirmationGate
import app.erp.tools.CancelledResult
import app.erp.tools.ChatErrorMessage
import app.erp.tools.ConfirmDecision
import app.erp.tools.ErrorResult
import app.erp.tools.OfflineResult
import app.erp.tools.TurnDone
import app.erp.tools.SpokenReply
import app.erp.tools.SuccessResult
import app.erp.tools.ToolCallEngine
import app.erp.tools.ToolCallResult
import app.erp.tools.ToolCallStarted
import app.logging.AppLogger
import androidx.security.crypto.EncryptedSharedPreferences
import app.prompt.SystemPrompts
import app.store.KeywordSanitizer
import app.sound.ErrorSound
import app.sound.MessageSentSound
import app.sound.SoundPlayer
import app.sound.SuccessSound
import app.speech.SpeechService
import app.speech.VoiceState
import com.altenex.app.data.local.dao.FeedbackDao
import com.altenex.app.service.VoiceService
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class AssistantViewModel(
    internal val chatRepository: ChatHistoryRepository,
    internal val chatEngine: ToolCallEngine,
    internal val gate: ConfirmationGate,
    internal val sanitizer: KeywordSanitizer,
    val voiceManager: SpeechService,
    internal val photoRepository: PhotoStore,
    internal val photoProcessor: PhotoProcessor,
    private val sharedContentManager: ContentChannel,
    private val soundManager: SoundPlayer,
    internal val prefs: EncryptedSharedPreferences,
    internal val feedbackDao: FeedbackDao,
    internal val frustrationDetector: FrustrationDetector,
    val configCheckRepository: ConfigCheckHolder,
    internal val appContext: Context,
) : ViewModel() {

    /**
     * One id per ViewModel instance. Every saved message and every context load is keyed by it, so
     * the model only sees history written during this instance's lifetime.
     */
    internal val sessionId: String = java.util.UUID.randomUUID().toString()

    // Frustration detection: in-memory routeMode state — set on frustration, cleared by a thumbs-up
    internal val _routeMode = MutableStateFlow<String?>(null)
    val routeMode: StateFlow<String?> = _routeMode.asStateFlow()

    // Track thank-you messages for easter egg (in-memory, no persistence needed)
    private var thankYouCount = 0

    /**
     * Eagerly starts collecting at construction. Readers get an empty list until the repository's
     * first emission.
     */
    val messages = chatRepository.observeDisplayMessages()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val sanitizerStatus = sanitizer.sanitizerStatus
    /** The write waiting for the user's Confirm or Cancel. */
    val pendingWrite = gate.pendingWrite
    /** The undo window of the last confirmed write ("Saved … · UNDO"), null once it has closed. */
    val undoWindow = gate.undoWindow

    // Input draft, persisted in prefs
    private val _inputDraft = MutableStateFlow(prefs.getString("input_draft", "") ?: "")
    val inputDraft: StateFlow<String> = _inputDraft.asStateFlow()

    internal val _sendStatus = MutableStateFlow(ChatState.IDLE)
    val sendStatus: StateFlow<ChatState> = _sendStatus.asStateFlow()
    /**
     * Holds texts whose user message is already saved. They are drained first-in, first-out by
     * sendQueuedMessages.
     */
    private val pendingMessages = ArrayDeque<String>()
    /** Held for a whole turn (text, voice or photo), so one turn runs at a time and the others wait for it. */
    internal val turnLock = Mutex()

    val voiceState = voiceManager.voiceState
    val partialTranscript = voiceManager.partialTranscript
    val voiceEvents = voiceManager.events

    init {
        // Collect shared content from other apps and process it
        viewModelScope.launch {
            sharedContentManager.sharedContent.collect { content ->
                when (content) {
                    is ShareItem.SharedText -> submitMessage(content.text)
                    is ShareItem.SharedImage -> handleSharedUri(content.uri)
                    is ShareItem.SharedPdf -> handleSharedUri(content.uri)
                    is ShareItem.CapturedPhoto -> sendPhoto(content.file, "")
                    null -> return@collect
                }
                // Runs after each item is handled. For images that means after the copy and photo
                // send have been started.
                sharedContentManager.clear()
            }
        }

        // Auto-send incoming push messages that expect a response
        viewModelScope.launch {
            PushMessageEvents.incoming.collect { message ->
                if (message.ackRequired) {
                    submitMessage(message.body)
                }
            }
        }

        // A pending configuration check from ConfigCheckWorker is put to the assistant
        viewModelScope.launch {
            configCheckRepository.state.collect(ChatEventCollector(this@AssistantViewModel, 2))
        }

        // Close each undo window when it expires
        viewModelScope.launch {
            gate.undoWindow.collect { undo ->
                if (undo != null) launch { ExpiryClearLambda(undo, this@AssistantViewModel)() }
            }
        }

        // When a voice transcript is ready, send it to the AI as a chat message
        viewModelScope.launch {
            // StateFlow collection conflates, and this collector suspends inside speakResponse, so
            // states passed through during a reply may never be seen here.
            voiceState.collect { state ->
                if (state == VoiceState.PROCESSING) {
                    // Reads the transcript at the moment PROCESSING is observed. A blank
                    // transcript sends nothing and does not stop the conversation.
                    val transcript = partialTranscript.value
                    if (transcript.isNotBlank()) {
                        speakResponse(transcript, voiceManager.locale.toLanguageTag())
                    }
                }
            }
        }
    }

    /**
     * Send the transcript to the AI and speak the reply via TTS.
     * Without a reply, or if the voice state has moved on, the voice conversation is stopped.
     */
    suspend fun speakResponse(text: String, language: String) {
        // sendMessage also drains the queue before returning, so speaking waits for any queued
        // turns as well.
        val response = sendMessage(text)
        if (response != null && voiceManager.voiceState.value == VoiceState.PROCESSING) {
            val state = voiceManager.mutableState
            // Re-reads the state. If it changed since the check above, the reply is logged and
            // dropped without stopping the conversation.
            if (state.value != VoiceState.PROCESSING) {
                AppLogger.warn("onResponseReady called in state %s — ignoring", state.value)
            } else {
                // SPEAKING is set before playback starts so that applyLocale can recognise and
                // interrupt it.
                state.value = VoiceState.SPEAKING
                val context = voiceManager.context
                val intent = Intent(context, VoiceService::class.java).setAction("com.altenex.app.VOICE_START")
                context.startForegroundService(intent)
                // The job is kept so applyLocale can cancel playback.
                voiceManager.speakJob = voiceManager.scope.launch {
                    voiceManager.speak(response, language)
                }
            }
        } else {
            // No response during conversation, close mic
            voiceManager.stopConversation()
        }
    }

    /** Update VoiceManager locale when app language changes. */
    fun applyLocale(locale: Locale = Locale.getDefault()) {
        voiceManager.locale = locale
        when (voiceManager.mutableState.value) {
            // An active listen or processing turn keeps running. Only the locale changes, and
            // resetToIdle is skipped by the return.
            VoiceState.LISTENING, VoiceState.PROCESSING -> return
            VoiceState.SPEAKING -> {
                // Stop playback and mark the conversation as interrupted
                val player = voiceManager.player
                // Playback is flagged as stopped before the player is torn down. Errors from stop
                // or release, such as a player in the wrong state, are ignored.
                player.stopRequested = true
                val mediaPlayer = player.mediaPlayer
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.stop()
                        mediaPlayer.release()
                    } catch (_: Exception) {
                    }
                }
                player.mediaPlayer = null
                player.systemTts?.stop()
                voiceManager.speakJob?.cancel()
                voiceManager.mutableState.value = VoiceState.INTERRUPTED
            }
            VoiceState.IDLE, VoiceState.INTERRUPTED -> { /* nothing active */ }
        }
        // Reached from IDLE, INTERRUPTED and SPEAKING. SPEAKING passes through INTERRUPTED before
        // returning to idle.
        voiceManager.resetToIdle()
    }

    /** Copy a shared content:// URI to a cache file and send it as a photo; a PDF is sent as a rendered first page. */
    suspend fun handleSharedUri(uri: Uri) {
        // Text is sent as a message; a type that is neither image, PDF nor text is not sent.
        val mimeType = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
        if (mimeType.startsWith("text/")) {
            withContext(Dispatchers.IO) { appContext.contentResolver.openInputStream(uri)?.use { it.reader().readText() } }
                ?.let { submitMessage(it) }
            return
        }
        if (!mimeType.startsWith("image/") && mimeType != "application/pdf") return
        if (mimeType != "application/pdf") {
            val file = copyUriToFile(uri, "jpg") ?: return
            sendPhoto(file, "")
            return
        }

        // If the copy fails, nothing is rendered and nothing is sent.
        val pdfFile = copyUriToFile(uri, "pdf")
        val thumbnail = pdfFile?.let { pdf ->
            withContext(Dispatchers.IO) {
                try {
                    // A missing first page or an unreadable file throws. That is caught below and
                    // yields no thumbnail.
                    ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd).use { renderer ->
                        renderer.openPage(0).use { page ->
                            val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                            // JPEG has no alpha, so transparent page areas would otherwise come
                            // out black.
                            bitmap.eraseColor(Color.WHITE)
                            // One pixel per PDF point. An A4 page of 595×842 points gives an ARGB
                            // bitmap of about 2 MB.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val out = File(appContext.cacheDir, "shared_pdf_${System.currentTimeMillis()}.jpg")
                            FileOutputStream(out).use { stream ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                            }
                            bitmap.recycle()
                            out
                        }
                    } }
                } catch (_: Exception) {
                    null
                }
            }
        }
        // The copied PDF is removed whether or not rendering worked. The JPEG stays in the cache
        // for sendPhoto.
        pdfFile?.delete()

        if (thumbnail != null) {
            sendPhoto(thumbnail, "Shared PDF")
        }
    }

    /** Copy a content:// URI to a temporary cache file with the given extension. */
    internal suspend fun copyUriToFile(uri: Uri, extension: String): File? =
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            try {
                // A provider that returns no stream gives null, as does any exception.
                val input = appContext.contentResolver.openInputStream(uri) ?: return@withContext null
                val file = File(appContext.cacheDir, "shared_${System.currentTimeMillis()}.$extension")
                FileOutputStream(file).use { output ->
                    input.use { it.copyTo(output) }
                }
                file
            } catch (_: Exception) {
                null
            }
        }

    /** Send all pending messages sequentially after current call completes. */
    internal suspend fun sendQueuedMessages() {
        // Keeps going until the queue is empty, including messages queued while streamReply runs.
        // A failed streamReply does not stop the loop.
        while (pendingMessages.isNotEmpty()) {
            val nextMessage = pendingMessages.removeFirst()
            // The user message was saved when it was queued
            streamReply(nextMessage)
        }
    }

    /**
     * Save the user message, send the turn to the engine and store the resulting events.
     * Switches to routeMode:smart if frustration is detected.
     * Returns the last assistant reply, or null on error.
     * After the reply completes, sends any queued messages.
     */
    suspend fun sendMessage(text: String): String? = turnLock.withLock {
        // Set before any suspension so a concurrent submitMessage queues instead of starting a
        // second turn.
        _sendStatus.value = ChatState.SENDING
        chatRepository.saveUserMessage(text, sessionId)

        // Detect frustration and switch to smart routing before sending
        if (frustrationDetector.assessFrustration(text) == FrustrationLevel.HIGH) {
            _routeMode.value = "smart"
        }

        // Build context window from the local history
        val context = chatRepository.loadContextMessages(sessionId)

        var finalText: String? = null
        val userName = prefs.getString("user_full_name", null)
        val userContext = if (!userName.isNullOrBlank()) {
            "The user's name is $userName. Address them by their first name.\n\n" + SystemPrompts.BASE
        } else {
            SystemPrompts.BASE
        }

        for (event in chatEngine.handleTurn(userContext, context, _routeMode.value)) {
            when (event) {
                is SpokenReply -> {
                    // The last SpokenReply of the turn wins. The marker is stripped before storing
                    // and speaking, and its presence switches later turns to smart routing.
                    finalText = FrustrationDetector.stripFrustrationMarker(event.content)
                    if (FrustrationDetector.FRUSTRATION_MARKER.containsMatchIn(event.content)) {
                        _routeMode.value = "smart"
                    }
                    chatRepository.saveAssistantMessage(finalText, sessionId)
                }
                is ToolCallResult -> {
                    val preview = when (val r = event.result) {
                        is SuccessResult -> { soundManager.play(SuccessSound()); "✓ ${event.toolName}" }
                        is ErrorResult -> { soundManager.play(ErrorSound()); "✗ ${event.toolName}: ${r.message}" }
                        is CancelledResult -> "○ ${event.toolName} cancelled"
                        is OfflineResult -> "⏳ ${event.toolName} queued (offline)"
                    }
                    chatRepository.saveToolMessage(
                        event.toolName,
                        event.callId,
                        preview,
                        sessionId,
                    )
                }
                is ChatErrorMessage -> {
                    soundManager.play(ErrorSound())
                    chatRepository.saveErrorReply(event.message, event.detail, sessionId)
                    // This returns before draining the queue. Pending messages stay queued until a
                    // later sendMessage completes.
                    _sendStatus.value = ChatState.ERROR
                    return null
                }
                is ToolCallStarted, TurnDone -> {}
            }
        }

        if (_sendStatus.value != ChatState.ERROR) {
            _sendStatus.value = ChatState.IDLE
        }

        // Auto-send queued messages after current reply completes
        sendQueuedMessages()
        return finalText
    }

    /**
     * Stream reply for a queued (auto-send) message. Same as sendMessage but does NOT
     * save the user message (already saved). Used only by sendQueuedMessages.
     */
    private suspend fun streamReply(text: String) {
        // Unlike sendMessage, this neither saves the user message nor drains the queue, because
        // the caller loops.
        _sendStatus.value = ChatState.SENDING

        // Detect frustration and switch to smart routing before sending
        if (frustrationDetector.assessFrustration(text) == FrustrationLevel.HIGH) {
            _routeMode.value = "smart"
        }

        val context = chatRepository.loadContextMessages(sessionId)
        val userName = prefs.getString("user_full_name", null)
        val userContext = if (!userName.isNullOrBlank()) {
            "The user's name is $userName. Address them by their first name.\n\n" + SystemPrompts.BASE
        } else {
            SystemPrompts.BASE
        }

        for (event in chatEngine.handleTurn(userContext, context, _routeMode.value)) {
            when (event) {
                is SpokenReply -> {
                    val displayText = FrustrationDetector.stripFrustrationMarker(event.content)
                    if (FrustrationDetector.FRUSTRATION_MARKER.containsMatchIn(event.content)) {
                        _routeMode.value = "smart"
                    }
                    chatRepository.saveAssistantMessage(displayText, sessionId)
                }
                is ToolCallResult -> {
                    val preview = when (val r = event.result) {
                        is SuccessResult -> { soundManager.play(SuccessSound()); "✓ ${event.toolName}" }
                        is ErrorResult -> { soundManager.play(ErrorSound()); "✗ ${event.toolName}: ${r.message}" }
                        is CancelledResult -> "○ ${event.toolName} cancelled"
                        is OfflineResult -> "⏳ ${event.toolName} queued (offline)"
                    }
                    chatRepository.saveToolMessage(event.toolName, event.callId, preview, sessionId)
                }
                is ChatErrorMessage -> {
                    soundManager.play(ErrorSound())
                    chatRepository.saveErrorReply(event.message, event.detail, sessionId)
                    _sendStatus.value = ChatState.ERROR
                    return
                }
                is ToolCallStarted, TurnDone -> {}
            }
        }

        if (_sendStatus.value != ChatState.ERROR) {
            _sendStatus.value = ChatState.IDLE
        }
    }

    /**
     * Send message — safe to call while sending (queues after current reply).
     * Clears the input draft on send (both in-memory and prefs).
     */
    fun submitMessage(text: String) {
        val trimmed = text.trim()
        // Whitespace-only input is ignored. The trimmed text is what gets stored and sent.
        if (trimmed.isEmpty()) return

        // Clear draft on send
        saveDraft("")
        // Drops the key that saveDraft just wrote. A restart then reads null, which also becomes
        // an empty draft.
        prefs.edit { remove("input_draft") }

        // Message-sent sound, then the thank-you easter egg
        soundManager.play(MessageSentSound())
        // Applies only while hands-free is off and the egg has not been shown. The counter is in
        // memory and restarts with the ViewModel.
        if (!prefs.getBoolean("hands_free_enabled", false) && !prefs.getBoolean("easter_egg_shown", false)) {
            val lower = trimmed.lowercase()
            // Counts matching messages, not occurrences. Any message containing "thanks" as a
            // substring counts.
            if (lower.contains("thank you") || lower.contains("thanks")) {
                thankYouCount++
                if (thankYouCount >= 3) {
                    // Persisted, so the welcome message appears at most once per preference store.
                    prefs.edit { putBoolean("easter_egg_shown", true) }
                    viewModelScope.launch {
                        chatRepository.saveWelcomeMessage(
                            "You've thanked me 3 times now! Did you know I can talk to you? " +
                                "Tap the hands-free toggle and let's chat out loud. " +
                                "Go to Settings > Hands-free and I'll teach you the Chirp a Cheep signal!",
                            sessionId
                        )
                    }
                }
            }
        }

        // While a turn is in progress the message is saved now, because streamReply will not save
        // it.
        if (_sendStatus.value == ChatState.SENDING) {
            // Save user message to DB immediately — appears in chat history before send completes
            viewModelScope.launch { chatRepository.saveUserMessage(trimmed, sessionId) }
            // Enqueue — will be auto-sent after current reply completes
            pendingMessages.addLast(trimmed)
            return
        }

        // The idle path leaves saving the user message to sendMessage.
        viewModelScope.launch { sendMessage(trimmed) }
    }

    /**
     * Process and stage the photo under a photo id, then send it with [caption] as a multimodal turn
     * (PhotoSendLambda), so attach_photo_to_doc can find it.
     */
    fun sendPhoto(photoFile: File, caption: String) {
        viewModelScope.launch {
            turnLock.withLock { PhotoSendLambda(this@AssistantViewModel, photoFile, caption)() }
        }
    }

    /** Confirm the pending write: the tool runs. */
    fun confirm() = gate.resolve(ConfirmDecision.CONFIRM)

    /** Cancel the pending write: nothing is written. */
    fun cancel() = gate.resolve(ConfirmDecision.CANCEL)

    /** Thumbs up ([positive]) or down on an assistant message. */
    fun onMessageAction(messageId: String, positive: Boolean) {
        viewModelScope.launch { FeedbackSubmitLambda(this@AssistantViewModel, messageId, positive)() }
    }

    /**
     * Push-to-talk: with the microphone permission granted, voice input starts; otherwise the
     * permission is asked for through [launcher].
     */
    fun startListening(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startVoiceInput()
        } else {
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /** Starts listening (the permission is granted). */
    fun startVoiceInput() = voiceManager.startListening()

    /** The mic released: what was heard is sent; playback, if any, stops. */
    fun stopListening() = voiceManager.stopListening()

    /** UNDO of the "Saved …" banner: the window closes and the assistant is asked to reverse the write. */
    fun undoLastWrite() {
        val undo = gate.undoWindow.value ?: return
        gate.setUndoWindow(null)
        submitMessage("Undo the last change: ${undo.toolName} on ${undo.docType}" + (undo.docName?.let { " $it" } ?: "") + ".")
    }

    /** Save input draft to prefs. */
    fun saveDraft(text: String) {
        _inputDraft.value = text
        prefs.edit { putString("input_draft", text) }
    }

    companion object {
        /** The compiled mic-button click calls it in this form. */
        @JvmStatic
        fun startVoiceInput(viewModel: AssistantViewModel) = viewModel.startVoiceInput()
    }

}
