/*
 * Stand-in for the app's backend (the "worker"), run on this machine's loopback for tests and the
 * launcher: POST enroll (checks the ERP API key and secret it was given, issues a device token and an
 * ntfy topic), GET keywords (the privacy filter's keyword list, by version), POST chat (a plain LLM
 * stand-in in OpenAI chat format that answers from its input: it calls the tool a user message names with
 * the JSON arguments it gives, replies to tool results with text built from them, otherwise echoes the
 * message; it says which model tier answered), the ERP under `frappe/` (FrappeStore), GET update-manifest
 * and the APK it names, POST logs, POST crash-report, POST stt (the uploaded audio read as text) and POST tts
 * (a WAV file built from the text). Not the real backend.
 */
package backend

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class StandInBackend(
    private val apiKey: String = "api-key",
    private val apiSecret: String = "api-secret",
    private val fullName: String = "Ada Lovelace",
    private val frappeUser: String = "ada@example.com",
) : AutoCloseable {
    private val moshi = Moshi.Builder().build()
    private val mapAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Whether the backend can reach the ERP; enroll answers 502 when it can't. */
    var erpReachable = true

    /** Device tokens issued by enroll. */
    val deviceTokens = mutableSetOf<String>()

    /** The keyword list: real word, code word, category, and the version it was added in. */
    val keywords = mutableListOf<Keyword>()

    /** The newest build the backend offers: GET update-manifest names it, GET update.apk serves its bytes. */
    var update = Update(1, "1.0", "stand-in APK".toByteArray())

    class Update(val versionCode: Int, val versionName: String, val apk: ByteArray)

    /** The ERP behind `frappe/`. */
    val erp = FrappeStore()

    /** Every request seen, as "METHOD /path". */
    val requests = mutableListOf<String>()

    /** The bodies of the chat requests seen (LlmRequest JSON), with their X-Model-Tier header. */
    val chatRequests = mutableListOf<Pair<Map<String, Any?>, String?>>()

    /** How long the LLM stand-in thinks before it answers. */
    @Volatile
    var chatDelayMs = 0L

    data class Keyword(val realWord: String, val codeWord: String, val category: String, val version: Long)

    /** The base URL to type into the enrollment screen. */
    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                synchronized(this) {
                    requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
                    route(exchange)
                }
            } catch (e: Exception) {
                respond(exchange, 500, mapOf("error" to e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        when {
            exchange.requestMethod == "POST" && path == "enroll" -> enroll(exchange)
            exchange.requestMethod == "POST" && path == "crash-report" -> crashReport(exchange)
            !authorized(exchange) -> respond(exchange, 401, mapOf("error" to "unknown device"))
            exchange.requestMethod == "GET" && path == "keywords" -> keywordList(exchange)
            exchange.requestMethod == "POST" && path == "logs" -> logs(exchange)
            path.startsWith("frappe/") -> frappe(exchange, path.removePrefix("frappe/"))
            exchange.requestMethod == "GET" && path == "update-manifest" -> respond(
                exchange, 200,
                mapOf("version_code" to update.versionCode, "version_name" to update.versionName, "apk_url" to "update.apk"),
            )
            exchange.requestMethod == "GET" && path == "update.apk" -> {
                exchange.sendResponseHeaders(200, update.apk.size.toLong())
                exchange.responseBody.use { it.write(update.apk) }
            }
            exchange.requestMethod == "POST" && path == "chat" -> chat(exchange)
            exchange.requestMethod == "POST" && path == "stt" -> stt(exchange)
            exchange.requestMethod == "POST" && path == "tts" -> tts(exchange)
            else -> respond(exchange, 404, mapOf("error" to "no route $path"))
        }
    }

    private fun enroll(exchange: HttpExchange) {
        val body = mapAdapter.fromJson(exchange.requestBody.readBytes().decodeToString()) ?: emptyMap()
        val fields = listOf("api_key", "api_secret", "device_id", "device_model")
        if (fields.any { (body[it] as? String).isNullOrBlank() }) {
            return respond(exchange, 400, mapOf("error" to "missing fields"))
        }
        if (!erpReachable) return respond(exchange, 502, mapOf("error" to "ERPNext unreachable"))
        if (body["api_key"] != apiKey || body["api_secret"] != apiSecret) {
            return respond(exchange, 401, mapOf("error" to "bad credentials"))
        }
        val token = UUID.randomUUID().toString()
        deviceTokens += token
        respond(
            exchange, 200,
            mapOf(
                "device_token" to token,
                "ntfy_topic" to "altenex-" + (body["device_id"] as String),
                "frappe_user" to frappeUser,
                "frappe_full_name" to fullName,
            ),
        )
    }

    private fun keywordList(exchange: HttpExchange) {
        val since = query(exchange)["since_version"]?.toLongOrNull() ?: 0L
        val newer = keywords.filter { it.version > since }
        respond(
            exchange, 200,
            mapOf(
                "version" to (keywords.maxOfOrNull { it.version } ?: since),
                "entries" to newer.map { mapOf("real_word" to it.realWord, "code_word" to it.codeWord, "category" to it.category) },
            ),
        )
    }

    /** The ERP: JSON requests go to [erp]; upload_file's multipart form is read here. */
    private fun frappe(exchange: HttpExchange, path: String) {
        val bytes = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val reply = if (contentType.startsWith("multipart/form-data")) {
            val parts = multipart(bytes, contentType.substringAfter("boundary=").trim('"'))
            val file = parts["file"] ?: return respond(exchange, 400, mapOf("error" to "no file"))
            erp.upload(parts["doctype"]?.second?.decodeToString().orEmpty(), parts["docname"]?.second?.decodeToString().orEmpty(),
                file.first ?: "upload", file.second)
        } else {
            val body = bytes.takeIf { it.isNotEmpty() }?.let { mapAdapter.fromJson(it.decodeToString()) }
            erp.handle(exchange.requestMethod, path, query(exchange), body) { moshi.adapter(Any::class.java).fromJson(it) }
        }
        respond(exchange, reply.code, reply.body ?: emptyMap<String, Any?>())
    }

    /** The parts of a multipart form by name: (file name, bytes). */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Pair<String?, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = part.substring(0, headerEnd)
            val name = Regex("[; ]name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            name to (fileName to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    /**
     * The LLM stand-in. A user message naming one of the offered tools (`tools[].function.name`) and holding
     * a JSON object gets that tool call; after tool results (role "tool") the reply is built from them;
     * otherwise the reply is built from the user's message. Every reply names the tier that answered.
     */
    @Suppress("UNCHECKED_CAST")
    private fun chat(exchange: HttpExchange) {
        val body = mapAdapter.fromJson(exchange.requestBody.readBytes().decodeToString()) ?: emptyMap()
        val tier = exchange.requestHeaders.getFirst("X-Model-Tier")
        chatRequests += body to tier
        val messages = body["messages"] as? List<Map<String, Any?>> ?: emptyList()
        val tools = (body["tools"] as? List<Map<String, Any?>>).orEmpty()
            .mapNotNull { (it["function"] as? Map<String, Any?>)?.get("name") as? String }
        val last = messages.lastOrNull() ?: return respond(exchange, 400, mapOf("error" to "no messages"))
        if (chatDelayMs > 0) Thread.sleep(chatDelayMs)
        val answeredBy = "_(${tier ?: "standard"} tier)_"
        val message: Map<String, Any?> = when (last["role"]) {
            "tool" -> {
                // The results since the assistant's tool calls, named through the calls' ids.
                val calls = messages.lastOrNull { it["role"] == "assistant" }?.get("tool_calls") as? List<Map<String, Any?>>
                val names = calls.orEmpty().associate { it["id"] to (it["function"] as? Map<String, Any?>)?.get("name") }
                val results = messages.takeLastWhile { it["role"] == "tool" }
                    .joinToString("\n") { "- **${names[it["tool_call_id"]] ?: "tool"}**: ${it["content"]}" }
                mapOf("role" to "assistant", "content" to "Tool results:\n$results\n\n$answeredBy")
            }
            else -> {
                // A queued turn's context ends with the previous reply: the newest user message is answered.
                val text = text(messages.lastOrNull { it["role"] == "user" }?.get("content"))
                val tool = tools.filter { Regex("\\b" + Regex.escape(it) + "\\b").containsMatchIn(text) }.maxByOrNull { it.length }
                val args = if ('{' in text && '}' in text) text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1) else null
                val valid = args != null && runCatching { mapAdapter.fromJson(args) }.getOrNull() != null
                if (tool != null && valid) {
                    val call = mapOf("id" to "call_" + UUID.randomUUID(), "type" to "function",
                        "function" to mapOf("name" to tool, "arguments" to args))
                    mapOf("role" to "assistant", "content" to null, "tool_calls" to listOf(call))
                } else {
                    mapOf("role" to "assistant", "content" to "**You said:** $text\n\n$answeredBy")
                }
            }
        }
        val prompt = messages.sumOf { text(it["content"]).length } / 4
        val completion = text(message["content"]).length / 4
        respond(
            exchange, 200,
            mapOf(
                "id" to "chatcmpl-" + UUID.randomUUID(),
                "choices" to listOf(mapOf("message" to message, "finish_reason" to if ("tool_calls" in message) "tool_calls" else "stop")),
                "usage" to mapOf("prompt_tokens" to prompt, "completion_tokens" to completion, "total_tokens" to prompt + completion),
            ),
        )
    }

    /** The text of a message's content: a string, or the "text" parts of a multi-part content. */
    private fun text(content: Any?): String = when (content) {
        is String -> content
        is List<*> -> content.mapNotNull { (it as? Map<*, *>)?.get("text") as? String }.joinToString(" ")
        else -> ""
    }

    private fun authorized(exchange: HttpExchange): Boolean =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in deviceTokens

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun respond(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = moshi.adapter(Any::class.java).toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    /** Log entries received by `POST logs`, each with the device token it came with (key "token"). */
    val logEntries = mutableListOf<Map<String, Any?>>()

    /** Crash reports received by `POST crash-report` (no device token needed), with their X-App-Id (key "app_id"). */
    val crashReports = mutableListOf<Map<String, Any?>>()

    private fun logs(exchange: HttpExchange) {
        val body = mapAdapter.fromJson(exchange.requestBody.readBytes().decodeToString()) ?: emptyMap()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val entries = (body["entries"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
        logEntries += entries.map { it + ("token" to token) }
        respond(exchange, 200, mapOf("received" to entries.size))
    }

    private fun crashReport(exchange: HttpExchange) {
        val body = mapAdapter.fromJson(exchange.requestBody.readBytes().decodeToString()) ?: emptyMap()
        crashReports += body + ("app_id" to exchange.requestHeaders.getFirst("X-App-Id"))
        respond(exchange, 200, mapOf("ok" to true))
    }

    /** The forms received by `POST stt`: part name to (file name, bytes). */
    val sttRequests = mutableListOf<Map<String, Pair<String?, ByteArray>>>()

    /** The bodies received by `POST tts` (text, language, voice_id). */
    val ttsRequests = mutableListOf<Map<String, Any?>>()

    /** Whether `POST tts` answers; when not, it answers 502 (the voice provider is unreachable). */
    @Volatile
    var ttsAvailable = true

    /**
     * The speech-to-text stand-in (no recogniser can be had): the transcript is the `audio` part read as
     * text, so a test speaks by writing text into the recording; audio that is not text is described.
     */
    private fun stt(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")
        val form = multipart(exchange.requestBody.readBytes(), boundary)
        sttRequests += form
        val audio = form["audio"]?.second ?: return respond(exchange, 400, mapOf("error" to "no audio part"))
        val heard = audio.decodeToString()
        val text = if (heard.none { it == '\uFFFD' || (it.isISOControl() && !it.isWhitespace()) }) heard.trim()
            else "(${audio.size} bytes of audio, language ${form["language"]?.second?.decodeToString() ?: "unknown"})"
        respond(exchange, 200, mapOf("text" to text))
    }

    /** The text-to-speech stand-in: a WAV file (8 kHz, 8-bit mono) whose samples are the text's bytes. */
    private fun tts(exchange: HttpExchange) {
        val body = mapAdapter.fromJson(exchange.requestBody.readBytes().decodeToString()) ?: emptyMap()
        ttsRequests += body
        if (!ttsAvailable) return respond(exchange, 502, mapOf("error" to "voice provider unreachable"))
        val pcm = (body["text"] as? String).orEmpty().toByteArray()
        val wav = java.nio.ByteBuffer.allocate(44 + pcm.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(pcm.size).put(pcm).array()
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, wav.size.toLong())
        exchange.responseBody.use { it.write(wav) }
    }
}
