/*
 * Runs StudioViewModel, ChatManager and ChatAdapter against a MockWebServer reached through two
 * system properties. Responses are either queued in order with reply or routed by path through a
 * Dispatcher. Tokens live in the "livestorro_auth" preferences, written directly by storeToken.
 * The tests check reusing or creating a liveStream, binding a broadcast, refreshing an expired
 * token, error text, polling stats and chat with a newest-first cap of 200 and a clamped interval,
 * chat error handling, and how chat rows are coloured.
 */
package br.com.obretra.livestorro

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import br.com.obretra.livestorro.chat.ChatManager
import br.com.obretra.livestorro.chat.ChatMessage
import br.com.obretra.livestorro.ui.studio.ChatAdapter
import br.com.obretra.livestorro.ui.studio.StudioUiState
import br.com.obretra.livestorro.ui.studio.StudioViewModel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class YouTubeApiRulesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server.start()
        // These properties send the API and token calls to the mock server. They are cleared in
        // stop so later tests do not see them.
        System.setProperty("livestorro.youtubeApiBase", server.url("/youtube/v3").toString())
        System.setProperty("livestorro.tokenEndpoint", server.url("/token").toString())
        // The default token never expires and has an empty refresh token, so no refresh request is
        // expected unless a test stores another.
        storeToken("tok", refresh = "", expiry = Long.MAX_VALUE)
    }

    @After
    fun stop() {
        server.shutdown()
        System.clearProperty("livestorro.youtubeApiBase")
        System.clearProperty("livestorro.tokenEndpoint")
    }

    private fun storeToken(access: String, refresh: String, expiry: Long) {
        app.getSharedPreferences("livestorro_auth", Context.MODE_PRIVATE).edit()
            .putString("access_token", access).putString("refresh_token", refresh).putLong("token_expiry", expiry).commit()
    }

    /**
     * Without a dispatcher, MockWebServer serves queued responses in the order the requests
     * arrive.
     */
    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun stream(id: String, status: String, key: String) =
        """{"id":"$id","status":{"streamStatus":"$status"},"cdn":{"ingestionInfo":{"ingestionAddress":"rtmp://host/live2","streamName":"$key"}}}"""

    /**
     * Waits until loading ends, whether it succeeded or failed, and returns the view model with a
     * snapshot of its state.
     */
    private fun prepare(): Pair<StudioViewModel, StudioUiState> {
        val viewModel = StudioViewModel(app)
        viewModel.prepareLiveStream()
        waitUntil { !viewModel.state.value.isLoading }
        return viewModel to viewModel.state.value
    }

    @Test
    fun prepareReusesAnActiveOrReadyStreamElseCreatesOneThenBindsABroadcast() {
        reply("""{"items":[${stream("s1", "inactive", "k1")},${stream("s2", "ready", "k2")}]}""")
        reply("""{"id":"b1"}""")
        reply("{}")
        assertEquals("rtmp://host/live2/k2", prepare().second.rtmpUrl)
        assertTrue(server.takeRequest().path!!.startsWith("/youtube/v3/liveStreams?part=cdn,status&mine=true"))
        assertEquals("POST", server.takeRequest().method)
        val bind = server.takeRequest()
        assertEquals("/youtube/v3/liveBroadcasts/bind?id=b1&streamId=s2&part=id,contentDetails", bind.path)
        assertEquals("Bearer tok", bind.getHeader("Authorization"))

        reply("""{"items":[]}""")
        reply(stream("s9", "ready", "k9"))
        reply("""{"id":"b2"}""")
        reply("{}")
        assertEquals("rtmp://host/live2/k9", prepare().second.rtmpUrl)
        // The first takeRequest skips the list call. The second one after the insert skips the
        // broadcast POST.
        server.takeRequest()
        assertTrue(server.takeRequest().let { it.method == "POST" && it.path!!.startsWith("/youtube/v3/liveStreams?") })
        server.takeRequest()
        assertTrue(server.takeRequest().path!!.contains("id=b2&streamId=s9"))
    }

    @Test
    fun anExpiredTokenIsRefreshedBeforeTheApiIsCalled() {
        // An expiry of 0 is already past. The refresh must be the first request, sent as a form
        // with grant_type and the refresh token, and the list call must use the new token.
        storeToken("old", refresh = "r1", expiry = 0L)
        reply("""{"access_token":"new","expires_in":3600}""")
        reply("""{"items":[${stream("s1", "active", "k1")}]}""")
        reply("""{"id":"b1"}""")
        reply("{}")
        assertEquals("rtmp://host/live2/k1", prepare().second.rtmpUrl)
        val refresh = server.takeRequest()
        assertEquals("/token", refresh.path)
        assertTrue(refresh.body.readUtf8().let { "grant_type=refresh_token" in it && "refresh_token=r1" in it })
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun aFailingStreamInsertShowsItsError() {
        // The list answers 500 and the code still goes on to insert. The insert's 403 code and
        // body appear in the message, and the address stays empty.
        reply("{}", code = 500)
        reply("quota", code = 403)
        val state = prepare().second
        assertEquals("Erro ao preparar live: YouTube liveStreams.insert falhou: 403 quota", state.errorMessage)
        assertEquals("", state.rtmpUrl)
    }

    @Test
    fun statsAndChatPollingFillViewersLikesAndANewestFirstChatOfAtMost200() {
        val chatTimes = mutableListOf<Long>()
        fun text(i: Int) = """{"id":"m$i","snippet":{"type":"textMessageEvent","displayMessage":"m$i"},"authorDetails":{"displayName":"a$i"}}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                val body = when {
                    path.contains("/liveStreams") -> """{"items":[${stream("s1", "ready", "k1")}]}"""
                    path.contains("/liveBroadcasts?") -> """{"id":"b1"}"""
                    path.contains("/videos?id=b1") ->
                        """{"items":[{"liveStreamingDetails":{"concurrentViewers":"12","activeLiveChatId":"c1"},"statistics":{"likeCount":"5"}}]}"""
                    path.contains("/liveChat/messages?liveChatId=c1") -> {
                        synchronized(chatTimes) { chatTimes += System.currentTimeMillis() }
                        when {
                            "pageToken=p3" in path -> """{"items":[]}"""
                            "pageToken=p2" in path ->
                                """{"nextPageToken":"p3","pollingIntervalMillis":500,"items":[${(150 until 250).joinToString(",", transform = ::text)}]}"""
                            else -> """{"nextPageToken":"p2","pollingIntervalMillis":500,"items":[${(0 until 149).joinToString(",", transform = ::text)},
                                {"id":"x","snippet":{"type":"newSponsorEvent"},"authorDetails":{"displayName":"s"}},
                                {"id":"y","snippet":{"type":"textMessageEvent"},"authorDetails":{}},
                                {"id":"m149","snippet":{"type":"superChatEvent","displayMessage":"pix","superChatDetails":{"amountDisplayString":"R$ 10,00"}},"authorDetails":{"displayName":"fã"}}]}"""
                        }
                    }
                    else -> "{}"
                }
                return MockResponse().setBody(body)
            }
        }
        val (viewModel, _) = prepare()
        viewModel.onStreamStarted()
        waitUntil { viewModel.state.value.chatMessages.isNotEmpty() }
        viewModel.state.value.let {
            assertEquals(12L, it.concurrentViewers)
            assertEquals(5L, it.likeCount)
            assertEquals(150, it.chatMessages.size)
            assertEquals("R$ 10,00", it.chatMessages[0].superChatAmount)
        }
        waitUntil { viewModel.state.value.chatMessages.size == 200 }
        assertEquals("m249", viewModel.state.value.chatMessages.first().id)
        assertEquals("m50", viewModel.state.value.chatMessages.last().id)
        // The server asks for 500 ms, but polls must be at least about 2 s apart. 1900 leaves
        // slack for timing.
        assertTrue("interval clamped to 2 s", chatTimes[1] - chatTimes[0] >= 1900)
        viewModel.onStreamStopped()

        // going live again after the stream stopped polls the chat again
        val polled = synchronized(chatTimes) { chatTimes.size }
        viewModel.onStreamStarted()
        waitUntil { synchronized(chatTimes) { chatTimes.size } > polled }
        viewModel.onStreamStopped()
    }

    @Test
    fun aLiveThatOutlastsItsTokenPollsStatsAndChatWithARefreshedOne() {
        // The token expires 64 s after being stored, and the first polls use it. The sleep reaches
        // 60 s before expiry, and advance(30) runs the polls then posted. Both the stats call and
        // the chat call must then carry the refreshed token.
        val expiry = System.currentTimeMillis() + 64_000
        storeToken("old", refresh = "r1", expiry = expiry)
        val calls = java.util.concurrent.CopyOnWriteArrayList<String>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Stores each call as its path without the query, plus its Authorization header.
                calls += "${path.substringBefore('?')} ${request.getHeader("Authorization")}"
                return MockResponse().setBody(when {
                    path == "/token" -> """{"access_token":"new","expires_in":3600}"""
                    path.contains("/liveStreams") -> """{"items":[${stream("s1", "ready", "k1")}]}"""
                    path.contains("/liveBroadcasts?") -> """{"id":"b1"}"""
                    path.contains("/videos?") -> """{"items":[{"liveStreamingDetails":{"activeLiveChatId":"c1"}}]}"""
                    else -> """{"items":[]}"""
                })
            }
        }
        val (viewModel, _) = prepare()
        viewModel.onStreamStarted()
        waitUntil { "/youtube/v3/liveChat/messages Bearer old" in calls }
        Thread.sleep(maxOf(0, expiry - 60_000 - System.currentTimeMillis()))
        advance(30)
        waitUntil { "/youtube/v3/videos Bearer new" in calls && "/youtube/v3/liveChat/messages Bearer new" in calls }
        viewModel.onStreamStopped()
    }

    @Test
    fun chatPollingReportsFailedAnswersKeepsItsPageAndDropsAnAnswerThatComesAfterStop() {
        val chat = ChatManager()
        val errors = mutableListOf<String>()
        chat.onError = { errors += it }
        reply("""{"nextPageToken":"p2","pollingIntervalMillis":0,"items":[]}""")
        reply("""{"error":{"code":401,"message":"expired"}}""", code = 401)
        reply("")
        chat.startPolling("c1", "tok")
        waitUntil { errors.size == 2 }
        assertTrue(errors[0], errors[0].contains("401"))
        assertFalse(server.takeRequest().path!!.contains("pageToken"))
        repeat(2) { assertTrue(server.takeRequest().path!!.contains("pageToken=p2")) }

        chat.stopPolling()
        server.enqueue(MockResponse().setHeadersDelay(1, java.util.concurrent.TimeUnit.SECONDS).setBody("""{"nextPageToken":"p9"}"""))
        reply("""{"items":[]}""")
        chat.startPolling("c1", "tok")
        server.takeRequest()
        chat.stopPolling()
        Thread.sleep(1500)
        chat.startPolling("c1", "tok")
        assertFalse(server.takeRequest().path!!.contains("pageToken"))
        chat.release()
    }

    @Test
    fun chatRowsColourOwnersAndModeratorsAndShowSuperChatAmounts() {
        val adapter = ChatAdapter()
        adapter.submitList(listOf(
            ChatMessage("1", "mod", "", "oi", "", isSuperChat = true, superChatAmount = "R$ 5,00", isModerator = true),
            ChatMessage("2", "dono", "", "ola", "", isOwner = true),
        ))
        val parent = FrameLayout(app)
        val rows = (0..1).map { adapter.onCreateViewHolder(parent, 0).also { holder -> adapter.onBindViewHolder(holder, it) }.itemView }
        assertEquals(Color.parseColor("#5E9BFF"), rows[0].findViewById<TextView>(R.id.tv_author)!!.currentTextColor)
        assertEquals("R$ 5,00", rows[0].findViewById<TextView>(R.id.tv_superchat)!!.text.toString())
        assertEquals(Color.parseColor("#FFD700"), rows[1].findViewById<TextView>(R.id.tv_author)!!.currentTextColor)
        assertEquals(View.GONE, rows[1].findViewById<TextView>(R.id.tv_superchat)!!.visibility)
    }
}
