/*
 * Stand-in for the ntfy push server, on this machine's loopback: POST /<topic> publishes the request
 * body (header Title as the title) to the topic, and GET /<topic>/json streams the topic's new
 * messages to each subscriber as newline-delimited JSON events ("open", then "message"), as ntfy does.
 * Not ntfy: no caching, no auth, no other formats.
 */
package ntfy

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class NtfyStandIn : AutoCloseable {
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val subscribers = CopyOnWriteArrayList<Pair<String, LinkedBlockingQueue<String>>>()
    @Volatile private var open = true

    /** The base URL (`ntfy_base_url`). */
    val url: String get() = "http://localhost:${server.address.port}/"

    /** Subscribers currently streaming a topic. */
    fun subscriberCount(topic: String) = subscribers.count { it.first == topic }

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            exchange.use {
                val path = exchange.requestURI.path.trim('/')
                when {
                    exchange.requestMethod == "POST" && '/' !in path -> {
                        val event = publish(path, exchange.requestBody.readBytes().decodeToString(), exchange.requestHeaders.getFirst("Title"))
                        val bytes = json.toJson(event).toByteArray()
                        exchange.sendResponseHeaders(200, bytes.size.toLong())
                        exchange.responseBody.write(bytes)
                    }
                    exchange.requestMethod == "GET" && path.endsWith("/json") -> stream(exchange, path.removeSuffix("/json"))
                    else -> exchange.sendResponseHeaders(404, -1)
                }
            }
        }
        server.start()
    }

    /** Publishes [message] to [topic] and returns the event sent to its subscribers. */
    fun publish(topic: String, message: String, title: String? = null): Map<String, Any?> {
        val event = buildMap {
            put("id", UUID.randomUUID().toString().take(12))
            put("time", System.currentTimeMillis() / 1000)
            put("event", "message")
            put("topic", topic)
            put("message", message)
            if (title != null) put("title", title)
        }
        val line = json.toJson(event)
        subscribers.filter { it.first == topic }.forEach { it.second.put(line) }
        return event
    }

    private fun stream(exchange: com.sun.net.httpserver.HttpExchange, topic: String) {
        val queue = LinkedBlockingQueue<String>()
        val subscriber = topic to queue
        exchange.responseHeaders.add("Content-Type", "application/x-ndjson")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        subscribers += subscriber
        try {
            out.write((json.toJson(mapOf("id" to "open", "time" to System.currentTimeMillis() / 1000, "event" to "open", "topic" to topic)) + "\n").toByteArray())
            out.flush()
            while (open) {
                val line = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                out.write((line + "\n").toByteArray())
                out.flush()
            }
        } catch (e: java.io.IOException) {
            // The subscriber went away.
        } finally {
            subscribers -= subscriber
        }
    }

    override fun close() {
        open = false
        server.stop(0)
    }
}
