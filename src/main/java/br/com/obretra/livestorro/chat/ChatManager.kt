/*
 * Polls a YouTube Data API live chat on a background coroutine, turns each page of results into
 * ChatMessage objects and hands them to callbacks on the main thread; it also fetches one-off
 * LiveStats for a video. startPolling runs a loop that calls fetchMessages, which wraps an
 * asynchronous OkHttp call in a cancellable suspension. Each parsed response updates nextPageToken
 * and pollingIntervalMs, and the loop uses them for the next URL and the next delay. stopPolling
 * cancels the loop and clears the token, while release cancels the whole scope.
 */
package br.com.obretra.livestorro.chat

import br.com.obretra.livestorro.BuildConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Gerencia a busca de mensagens do chat via YouTube Data API v3.
 * Usa polling com intervalo adaptado ao pollingIntervalMillis da resposta.
 */
class ChatManager {

    /**
     * One client is shared by the chat polling and the stats request.
     */
    private val httpClient = OkHttpClient()
    private val gson = Gson()
    /**
     * SupervisorJob keeps a failed child job from cancelling the scope, so startPolling can launch
     * again after an earlier loop ends.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Held so that a restart or stopPolling can cancel the running loop.
     */
    private var pollingJob: Job? = null
    /**
     * Written in the OkHttp response callback and read when the next URL is built; null means the
     * request carries no pageToken.
     */
    private var nextPageToken: String? = null
    private var pollingIntervalMs = DEFAULT_POLL_MS  // atualizado conforme API

    /**
     * Called on the main thread, and only with a non-empty list.
     */
    var onNewMessages: ((List<ChatMessage>) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    companion object {
        /**
         * A getter rather than a stored value, so BuildConfig.youtubeApiBase() is called on every
         * access.
         */
        private val YOUTUBE_API get() = BuildConfig.youtubeApiBase()
        private const val DEFAULT_POLL_MS = 5000L
    }

    /**
     * Inicia polling de mensagens do chat.
     * liveChatId deve ser obtido do campo activeLiveChatId no broadcast.
     */
    fun startPolling(liveChatId: String, accessToken: String) {
        // Cancelling the previous job first means a second startPolling call does not leave two
        // loops polling.
        pollingJob?.cancel()
        pollingJob = scope.launch {
            while (isActive) {
                try {
                    // A failed fetch is caught below and the loop keeps going. When the job is
                    // cancelled during a fetch, the catch receives the CancellationException,
                    // withContext then throws again because the job is cancelled, and the loop
                    // ends without calling onError.
                    val messages = fetchMessages(liveChatId, accessToken)
                    if (messages.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            onNewMessages?.invoke(messages)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        onError?.invoke(e.message ?: "Erro no chat")
                    }
                }
                // The delay applies after errors too; it is 5000 ms until a response supplies
                // pollingIntervalMillis.
                delay(pollingIntervalMs)
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
        // With the token cleared, the next startPolling sends its first request without a
        // pageToken.
        nextPageToken = null
    }

    private suspend fun fetchMessages(liveChatId: String, accessToken: String): List<ChatMessage> =
        suspendCancellableCoroutine { cont ->
            var url = "$YOUTUBE_API/liveChat/messages?liveChatId=$liveChatId&part=snippet,authorDetails&maxResults=200"
            // The token from the previous response makes the API continue from where that page
            // ended.
            if (nextPageToken != null) url += "&pageToken=$nextPageToken"

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $accessToken")
                .build()

            val call = httpClient.newCall(request)
            // Cancelling the poll cancels its request, so a late answer cannot bring back a page
            // token that stopPolling cleared.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // An error status, such as an expired token or an exhausted quota, fails the
                        // fetch and keeps the page token.
                        if (!response.isSuccessful) throw IOException("YouTube liveChatMessages.list falhou: ${response.code}")
                        // A missing body yields an empty list and leaves the token and interval
                        // unchanged.
                        val body = response.body?.string() ?: return cont.resume(emptyList())
                        val json = gson.fromJson(body, JsonObject::class.java)

                        // If the field is absent, the token becomes null, so the next request
                        // omits pageToken.
                        nextPageToken = json.get("nextPageToken")?.asString
                        json.get("pollingIntervalMillis")?.asLong?.let {
                            // The server value is clamped, for example 1000 becomes 2000, 15000
                            // becomes 10000 and 6000 stays 6000.
                            pollingIntervalMs = it.coerceIn(2000L, 10000L)
                        }

                        // By this point the token and interval are already updated, even when the
                        // page has no items array.
                        val items = json.getAsJsonArray("items") ?: return cont.resume(emptyList())

                        // A malformed item is dropped by its own catch without failing the rest of
                        // the page.
                        val messages = items.mapNotNull { item ->
                            try {
                                val obj = item.asJsonObject
                                val snippet = obj.getAsJsonObject("snippet")
                                val author = obj.getAsJsonObject("authorDetails")
                                // A missing type becomes "", which the filter below drops.
                                val type = snippet.get("type")?.asString ?: ""

                                if (type != "textMessageEvent" && type != "superChatEvent") return@mapNotNull null

                                // The text comes from textMessageDetails.messageText, falls back
                                // to displayMessage and then to "". superChatAmount is set only
                                // for superChatEvent.
                                ChatMessage(
                                    id = obj.get("id").asString,
                                    authorName = author.get("displayName").asString,
                                    authorPhotoUrl = author.get("profileImageUrl")?.asString ?: "",
                                    message = snippet.getAsJsonObject("textMessageDetails")
                                        ?.get("messageText")?.asString
                                        ?: snippet.get("displayMessage")?.asString ?: "",
                                    publishedAt = snippet.get("publishedAt")?.asString ?: "",
                                    isSuperChat = type == "superChatEvent",
                                    superChatAmount = if (type == "superChatEvent")
                                        snippet.getAsJsonObject("superChatDetails")
                                            ?.get("amountDisplayString")?.asString else null,
                                    isModerator = author.get("isChatModerator")?.asBoolean ?: false,
                                    isOwner = author.get("isChatOwner")?.asBoolean ?: false
                                )
                            } catch (e: Exception) { null }
                        }

                        cont.resume(messages)
                    } catch (e: Exception) {
                        // An unreadable body, such as an empty or non-JSON one, fails the fetch too.
                        cont.resumeWithException(e)
                    }
                }
            })
        }

    /**
     * Busca stats ao vivo da transmissão (viewers, curtidas e activeLiveChatId).
     */
    suspend fun fetchLiveStats(broadcastId: String, accessToken: String): LiveStats? =
        suspendCancellableCoroutine { cont ->
            val url = "$YOUTUBE_API/videos?id=$broadcastId&part=liveStreamingDetails,statistics"
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $accessToken")
                .build()

            // Network failures resolve to null rather than throwing, so callers only need to
            // handle a null result.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { cont.resume(null) }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // An error status gives null, like a failed request, not zero counts.
                        if (!response.isSuccessful) return cont.resume(null)
                        val body = response.body?.string()
                        val json = gson.fromJson(body, JsonObject::class.java)
                        val items = json.getAsJsonArray("items")
                        // A missing items array gives LiveStats with zero counts and an empty
                        // liveChatId, while an empty array makes get(0) throw, which the catch
                        // turns into null.
                        val video = items?.get(0)?.asJsonObject
                        val liveDetails = video?.getAsJsonObject("liveStreamingDetails")
                        val stats = video?.getAsJsonObject("statistics")
                        cont.resume(
                            LiveStats(
                                concurrentViewers = liveDetails?.get("concurrentViewers")?.asLong ?: 0L,
                                likeCount = stats?.get("likeCount")?.asLong ?: 0L,
                                liveChatId = liveDetails?.get("activeLiveChatId")?.asString ?: ""
                            )
                        )
                    } catch (e: Exception) { cont.resume(null) }
                }
            })
        }

    fun release() {
        // A cancelled scope cannot start new coroutines, so after release startPolling launches a
        // job that never runs its loop.
        scope.cancel()
    }
}
