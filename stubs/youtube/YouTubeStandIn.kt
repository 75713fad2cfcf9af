// Stand-in for the parts of the YouTube Data API v3 and Google's OAuth token endpoint that the app
// calls, for this machine (Google's servers are not reachable here). State is real and in memory:
// streams with their own RTMP ingest port (a stream is "active" while a connection is open on it),
// broadcasts, chat, likes. A channel is its Bearer token; its display name is the token.
// Run: mvn -q test-compile exec:java@youtube-standin [-Dport=8089]
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class YouTubeStandIn(port: Int = 0) {

    private class Stream(val id: String, val key: String, val ingest: ServerSocket) {
        val openConnections = AtomicInteger()
        val status get() = if (openConnections.get() > 0) "active" else "ready"
    }

    private class Message(val id: String, val author: String, val owner: Boolean, val text: String, val at: String)

    private class Broadcast(val id: String, val owner: String, val chatId: String) {
        var streamId: String? = null
        var lifeCycle = "created"
        val likes = mutableSetOf<String>()
        val audience = mutableSetOf<String>()
        val chat = mutableListOf<Message>()
    }

    private val gson = Gson()
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = HttpServer.create(InetSocketAddress(loopback, port), 0)
    private val streams = linkedMapOf<String, Stream>()
    private val broadcasts = linkedMapOf<String, Broadcast>()

    val tokenUrl get() = "http://127.0.0.1:${server.address.port}/token"
    val apiBase get() = "http://127.0.0.1:${server.address.port}/youtube/v3"

    fun start(): YouTubeStandIn {
        server.createContext("/") { exchange ->
            val reply = try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                400 to error(400, e.message ?: e.toString())
            }
            val bytes = gson.toJson(reply.second).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.first, if (reply.first == 204) -1 else bytes.size.toLong())
            exchange.responseBody.use { if (reply.first != 204) it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        streams.values.forEach { it.ingest.close() }
    }

    private fun handle(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val query = params(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().decodeToString()
        val post = exchange.requestMethod == "POST"
        if (path == "/token") return refresh(params(body))

        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        // Unlike the real YouTube API, the token is never checked: any non-empty Bearer value is
        // accepted and becomes the channel name.
        val channel = auth.removePrefix("Bearer ").trim()
        if (!auth.startsWith("Bearer ") || channel.isEmpty()) return 401 to error(401, "Login Required")

        // Unlike the real API, listing liveStreams returns every stream whatever the channel or
        // the mine parameter is, and the request bodies for new streams and broadcasts are
        // ignored.
        return when (path.removePrefix("/youtube/v3/")) {
            "liveStreams" -> if (post) 200 to createStream() else 200 to items(streams.values.map(::streamJson))
            "liveBroadcasts" -> 200 to if (post) createBroadcast(channel) else items(broadcasts.values.filter { it.owner == channel }.map(::broadcastJson))
            "liveBroadcasts/bind" -> bind(query["id"], query["streamId"])
            "liveBroadcasts/transition" -> transition(query["id"], query["broadcastStatus"])
            "videos" -> video(query["id"], channel)
            "videos/rate" -> rate(query["id"], query["rating"], channel)
            "liveChat/messages" -> if (post) postMessage(body, channel) else listMessages(query["liveChatId"], query["pageToken"])
            else -> 404 to error(404, "Not found: $path")
        }
    }

    private fun refresh(form: Map<String, String>): Pair<Int, Any> {
        if (form["grant_type"] != "refresh_token" || form["refresh_token"].isNullOrBlank()) {
            return 400 to mapOf("error" to "invalid_grant")
        }
        // Unlike Google's token endpoint, any non-blank refresh token gets a new access token, and
        // no client credentials are checked.
        return 200 to mapOf("access_token" to "ya29.${UUID.randomUUID()}", "expires_in" to 3599, "token_type" to "Bearer")
    }

    private fun createStream(): Map<String, Any> {
        val stream = Stream(UUID.randomUUID().toString(), UUID.randomUUID().toString().take(18), ServerSocket(0, 50, loopback))
        streams[stream.id] = stream
        thread(isDaemon = true) {
            while (!stream.ingest.isClosed) {
                val client = runCatching { stream.ingest.accept() }.getOrNull() ?: break
                stream.openConnections.incrementAndGet()
                thread(isDaemon = true) {
                    client.use { runCatching { while (it.getInputStream().read() != -1) Unit } }
                    stream.openConnections.decrementAndGet()
                }
            }
        }
        return streamJson(stream)
    }

    private fun streamJson(stream: Stream) = mapOf(
        "kind" to "youtube#liveStream",
        "id" to stream.id,
        "cdn" to mapOf(
            "ingestionType" to "rtmp",
            "ingestionInfo" to mapOf(
                "ingestionAddress" to "rtmp://127.0.0.1:${stream.ingest.localPort}/live2",
                "streamName" to stream.key,
            ),
        ),
        "status" to mapOf("streamStatus" to stream.status),
    )

    private fun createBroadcast(channel: String): Map<String, Any?> {
        val broadcast = Broadcast(UUID.randomUUID().toString().take(11), channel, "Cg0KC${UUID.randomUUID()}")
        broadcasts[broadcast.id] = broadcast
        return broadcastJson(broadcast)
    }

    private fun broadcastJson(broadcast: Broadcast) = mapOf(
        "kind" to "youtube#liveBroadcast",
        "id" to broadcast.id,
        "snippet" to mapOf("liveChatId" to broadcast.chatId),
        "status" to mapOf("lifeCycleStatus" to broadcast.lifeCycle),
        "contentDetails" to mapOf("boundStreamId" to broadcast.streamId),
    )

    private fun bind(id: String?, streamId: String?): Pair<Int, Any> {
        val broadcast = broadcasts[id] ?: return 404 to error(404, "Broadcast not found")
        if (streamId !in streams) return 404 to error(404, "Stream not found")
        broadcast.streamId = streamId
        broadcast.lifeCycle = "ready"
        return 200 to broadcastJson(broadcast)
    }

    private fun transition(id: String?, status: String?): Pair<Int, Any> {
        val broadcast = broadcasts[id] ?: return 404 to error(404, "Broadcast not found")
        // Any of these three states is accepted from any current state, and the bound stream is
        // not checked, whereas YouTube rejects transitions made out of order.
        if (status !in setOf("testing", "live", "complete")) return 400 to error(400, "Invalid transition: $status")
        broadcast.lifeCycle = status!!
        return 200 to broadcastJson(broadcast)
    }

    /** Live while its bound stream has a connection open and it is not complete. */
    private fun isLive(broadcast: Broadcast) =
        broadcast.lifeCycle != "complete" && streams[broadcast.streamId]?.status == "active"

    private fun watch(broadcast: Broadcast, channel: String) {
        if (channel != broadcast.owner && isLive(broadcast)) broadcast.audience += channel
    }

    private fun video(id: String?, channel: String): Pair<Int, Any> {
        val broadcast = broadcasts[id] ?: return 200 to items(emptyList())
        watch(broadcast, channel)
        val details = mutableMapOf<String, Any>("concurrentViewers" to (if (isLive(broadcast)) broadcast.audience.size else 0).toString())
        if (broadcast.lifeCycle != "complete") details["activeLiveChatId"] = broadcast.chatId
        return 200 to items(listOf(mapOf(
            "id" to broadcast.id,
            "liveStreamingDetails" to details,
            "statistics" to mapOf("likeCount" to broadcast.likes.size.toString()),
        )))
    }

    private fun rate(id: String?, rating: String?, channel: String): Pair<Int, Any> {
        val broadcast = broadcasts[id] ?: return 404 to error(404, "Video not found")
        watch(broadcast, channel)
        if (rating == "like") broadcast.likes += channel else broadcast.likes -= channel
        return 204 to ""
    }

    private fun postMessage(body: String, channel: String): Pair<Int, Any> {
        val snippet = gson.fromJson(body, JsonObject::class.java).getAsJsonObject("snippet")
        val chatId = snippet.get("liveChatId").asString
        val broadcast = broadcasts.values.firstOrNull { it.chatId == chatId && it.lifeCycle != "complete" }
            ?: return 404 to error(404, "liveChatNotFound")
        val text = snippet.getAsJsonObject("textMessageDetails").get("messageText").asString
        watch(broadcast, channel)
        val message = Message(UUID.randomUUID().toString(), channel, channel == broadcast.owner, text, Instant.now().toString())
        broadcast.chat += message
        return 200 to messageJson(message)
    }

    private fun listMessages(chatId: String?, pageToken: String?): Pair<Int, Any> {
        val broadcast = broadcasts.values.firstOrNull { it.chatId == chatId } ?: return 404 to error(404, "liveChatNotFound")
        val from = pageToken?.toIntOrNull() ?: 0
        return 200 to mapOf(
            "nextPageToken" to broadcast.chat.size.toString(),
            "pollingIntervalMillis" to POLLING_INTERVAL_MS,
            "items" to broadcast.chat.drop(from).map(::messageJson),
        )
    }

    private fun messageJson(message: Message) = mapOf(
        "id" to message.id,
        "snippet" to mapOf(
            "type" to "textMessageEvent",
            "publishedAt" to message.at,
            "displayMessage" to message.text,
            "textMessageDetails" to mapOf("messageText" to message.text),
        ),
        "authorDetails" to mapOf(
            "displayName" to message.author,
            "profileImageUrl" to "",
            "isChatOwner" to message.owner,
            "isChatModerator" to false,
        ),
    )

    private fun items(list: List<Any>) = mapOf("items" to list)

    private fun error(code: Int, message: String) = mapOf("error" to mapOf("code" to code, "message" to message))

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    companion object {
        private const val POLLING_INTERVAL_MS = 2000

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = YouTubeStandIn(System.getProperty("port", "8089").toInt()).start()
            println("YouTube stand-in: -Dlivestorro.youtubeApiBase=${standIn.apiBase} -Dlivestorro.tokenEndpoint=${standIn.tokenUrl}")
            Thread.currentThread().join()
        }
    }
}
