package br.com.obretra.livestorro

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShadowCredentialManager
import stubs.YouTubeStandIn

@RunWith(RobolectricTestRunner::class)
class YouTubeLiveTest {

    private val standIn = YouTubeStandIn().start()
    private val http = OkHttpClient()
    /**
     * This is the account that the sign-in shadow hands the app as its access token, so calls made
     * with it act as the app's own channel.
     */
    private val owner = ShadowCredentialManager.DEVICE_ACCOUNT

    @After
    fun stop() {
        standIn.stop()
        System.clearProperty("livestorro.youtubeApiBase")
    }

    private fun api(token: String, path: String, body: String? = null): JsonObject? {
        val request = Request.Builder().url("${standIn.apiBase}/$path").header("Authorization", "Bearer $token")
        body?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
        // The helper parses every response as JSON, so it suits only calls that return a body; the
        // 204 reply from rating a video is sent by hand below.
        return http.newCall(request.build()).execute().use { Gson().fromJson(it.body!!.string(), JsonObject::class.java) }
    }

    private fun broadcast() = api(owner, "liveBroadcasts?part=snippet,status&mine=true")!!
        .getAsJsonArray("items")[0].asJsonObject

    private fun chat(token: String, text: String) = api(token, "liveChat/messages?part=snippet",
        """{"snippet":{"liveChatId":"${broadcast().getAsJsonObject("snippet").get("liveChatId").asString}","type":"textMessageEvent","textMessageDetails":{"messageText":"$text"}}}""")

    @Test
    fun youtubeModeGoesLiveShowsStatsAndChatAndCompletesTheBroadcast() {
        System.setProperty("livestorro.youtubeApiBase", standIn.apiBase)
        val studio = openStudioFrom(R.id.btn_login_google)
        waitUntil { studio.findViewById<View>(R.id.progress_connecting)!!.visibility == View.GONE }
        // "ready" means the app has already bound the broadcast to a stream while it showed its
        // connecting spinner.
        assertEquals("ready", broadcast().getAsJsonObject("status").get("lifeCycleStatus").asString)

        click(studio, R.id.btn_go_live)
        waitUntil { studio.findViewById<View>(R.id.tv_live_indicator)!!.visibility == View.VISIBLE }
        val stream = api(owner, "liveStreams?part=cdn,status&mine=true")!!.getAsJsonArray("items")[0].asJsonObject
        assertEquals("active", stream.getAsJsonObject("status").get("streamStatus").asString)

        val videoId = broadcast().get("id").asString
        http.newCall(Request.Builder().url("${standIn.apiBase}/videos/rate?id=$videoId&rating=like")
            .header("Authorization", "Bearer maria").post(ByteArray(0).toRequestBody()).build()).execute().close()
        chat("maria", "primeira")
        chat("maria", "segunda")
        chat(owner, "obrigado")
        val list = studio.findViewById<RecyclerView>(R.id.rv_chat)!!
        waitUntil { list.adapter!!.itemCount == 3 }
        // Without a measure and layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0); list.layout(0, 0, 600, 1200)
        // The list shows the newest message first: "obrigado" is at position 0 and "primeira",
        // sent first, is at position 2.
        val newest = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("obrigado", newest.findViewById<TextView>(R.id.tv_message)!!.text.toString())
        assertEquals(Color.parseColor("#FFD700"), newest.findViewById<TextView>(R.id.tv_author)!!.currentTextColor)
        assertEquals("primeira", list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<TextView>(R.id.tv_message)!!.text.toString())

        advance(30)
        // Worked case: maria's like gives "1 curtidas". Her rating and chat calls, made while the
        // broadcast was live, added her to the audience, and the owner is never counted, so
        // viewers read "1 assistindo".
        waitUntil { studio.findViewById<TextView>(R.id.tv_likes)!!.text.toString() == "1 curtidas" }
        assertEquals("1 assistindo", studio.findViewById<TextView>(R.id.tv_viewers)!!.text.toString())

        click(studio, R.id.btn_end_live)
        waitUntil { broadcast().getAsJsonObject("status").get("lifeCycleStatus").asString == "complete" }
        assertTrue(studio.findViewById<View>(R.id.btn_go_live)!!.visibility == View.VISIBLE)
    }
}
