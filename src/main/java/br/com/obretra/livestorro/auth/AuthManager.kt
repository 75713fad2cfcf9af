/*
 * Signs a user in to Google with AppAuth's authorization-code flow and keeps the access token,
 * refresh token and expiry in private shared preferences. It then uses that token to call the
 * YouTube live endpoints over OkHttp. init must run first, because it sets the lateinit
 * AuthorizationService that buildAuthIntent, handleAuthResponse and logout rely on. A typical path
 * is buildAuthIntent, then handleAuthResponse with the returned intent, then getValidAccessToken,
 * fetchOrCreateLiveStream and createAndBindBroadcast, and finally endBroadcast. Each network call
 * is wrapped in suspendCancellableCoroutine, so the OkHttp or AppAuth callback resumes the caller
 * with a value or an exception. Token state lives only in the preferences file, which saveTokens
 * writes and logout wipes.
 */
package br.com.obretra.livestorro.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import br.com.obretra.livestorro.BuildConfig
import com.google.android.gms.common.api.Scope
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.ResponseTypeValues
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Gerencia autenticação OAuth2 com a YouTube Data API v3
 * Fluxo: AppAuth → PKCE → access_token → YouTube Live API
 */
class AuthManager(private val context: Context) {

    companion object {
        // Client ID vem do build.
        val CLIENT_ID: String = BuildConfig.YOUTUBE_CLIENT_ID

        val REDIRECT_URI: String = BuildConfig.YOUTUBE_REDIRECT_URI

        private const val AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth"
        /**
         * A getter rather than a stored value, so BuildConfig.tokenEndpoint() is read again on
         * each use. The same endpoint serves both the AppAuth code exchange and the manual refresh
         * request.
         */
        private val TOKEN_ENDPOINT get() = BuildConfig.tokenEndpoint()

        /**
         * These are passed as plain strings to AuthorizationRequest.setScopes, which joins them
         * into the space-separated scope parameter.
         */
        val YOUTUBE_SCOPE_URIS = listOf(
            "https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.force-ssl"
        )
        /**
         * The same scope strings wrapped as Google Play services Scope objects, in the same order
         * as YOUTUBE_SCOPE_URIS.
         */
        val YOUTUBE_SCOPES = YOUTUBE_SCOPE_URIS.map(::Scope)
        private val YOUTUBE_API_BASE get() = BuildConfig.youtubeApiBase()

        /**
         * All three keys below live in this one file, and logout clears the whole file.
         */
        private const val PREF_NAME = "livestorro_auth"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_TOKEN_EXPIRY = "token_expiry"
    }

    /**
     * MODE_PRIVATE keeps the stored tokens readable only by this app's user id.
     */
    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private lateinit var authState: AuthState
    /**
     * Set only by init. Calling buildAuthIntent, handleAuthResponse or logout before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var authService: AuthorizationService
    private val httpClient = OkHttpClient()
    private val gson = Gson()

    fun init() {
        val config = AuthorizationServiceConfiguration(
            Uri.parse(AUTH_ENDPOINT),
            Uri.parse(TOKEN_ENDPOINT)
        )
        authState = AuthState(config)
        // Each call creates a new AuthorizationService. After logout disposes the previous one,
        // init must be called again before the next sign-in.
        authService = AuthorizationService(context)
    }

    /** Constrói a Intent para abrir o browser via Custom Tabs */
    fun buildAuthIntent(): Intent {
        // check throws IllegalStateException carrying this message whenever the build supplied an
        // empty or whitespace Client ID, so the browser is never opened with a request that cannot
        // succeed.
        check(CLIENT_ID.isNotBlank()) {
            "Login Google sem Client ID no APK. Configure youtube.clientId em local.properties, rode clean/assembleDebug e reinstale o APK novo."
        }

        // The configuration is rebuilt here from the same two endpoints rather than read from
        // authState.
        val config = AuthorizationServiceConfiguration(
            Uri.parse(AUTH_ENDPOINT),
            Uri.parse(TOKEN_ENDPOINT)
        )

        // AppAuth's builder generates a PKCE code verifier and challenge by default. The response
        // later replays the verifier through createTokenExchangeRequest.
        val authRequest = AuthorizationRequest.Builder(
            config,
            CLIENT_ID,
            ResponseTypeValues.CODE,
            Uri.parse(REDIRECT_URI)
        )
            .setScopes(YOUTUBE_SCOPE_URIS)
            .setPrompt("select_account")  // sempre pergunta qual conta usar
            .setAdditionalParameters(
                mapOf(
                    "access_type" to "offline",       // para refresh_token
                    "include_granted_scopes" to "true"
                )
            )
            .build()

        // The returned intent is meant to be launched by an activity, and its result is what
        // handleAuthResponse expects.
        return authService.getAuthorizationRequestIntent(authRequest)
    }

    /** Processa o retorno da autenticação via intent */
    suspend fun handleAuthResponse(intent: Intent): AuthResult {
        // Either value can be null. The exception is checked first, so an error in the redirect
        // wins even if a response is also present.
        val resp = AuthorizationResponse.fromIntent(intent)
        val ex = AuthorizationException.fromIntent(intent)

        if (ex != null) return AuthResult.Error(ex.message ?: "Auth error")
        if (resp == null) return AuthResult.Error("Nenhuma resposta de autenticação")

        // NoClientAuthentication sends no client secret, so the exchange relies on the PKCE
        // verifier alone. The callback resumes with an AuthResult and never with an exception.
        return suspendCancellableCoroutine { cont ->
            authService.performTokenRequest(resp.createTokenExchangeRequest(), NoClientAuthentication.INSTANCE, { tokenResp, tokenEx ->
                when {
                    tokenEx != null -> cont.resume(AuthResult.Error(tokenEx.message ?: "Token error"))
                    tokenResp == null -> cont.resume(AuthResult.Error("Token response nulo"))
                    else -> {
                        // A missing access token becomes an empty string, which isLoggedIn treats
                        // as absent.
                        val access = tokenResp.accessToken.orEmpty()
                        // If the token response has no refresh token, the one already stored is
                        // kept, so saveTokens does not overwrite it with nothing.
                        val refresh = tokenResp.refreshToken
                            ?: prefs.getString(KEY_REFRESH_TOKEN, "").orEmpty()
                        saveTokens(
                            access,
                            refresh,
                            tokenResp.accessTokenExpirationTime ?: 0L
                        )
                        cont.resume(AuthResult.Success(tokenResp.accessToken.orEmpty()))
                    }
                }
            })
        }
    }

    /**
     * Reutiliza a transmissão ativa do canal (Hub) ou cria uma nova se não houver.
     */
    suspend fun fetchOrCreateLiveStream(accessToken: String): LiveStreamInfo {
        // Any failure in the lookup yields null, so a network or parse problem there leads to
        // creating a new stream instead of an error.
        val existing = fetchActiveLiveStream(accessToken)
        if (existing != null) return existing
        return createLiveStream(accessToken)
    }

    /**
     * This lookup never resumes with an exception. A failed call, an empty body, a non-2xx status
     * or a missing items array all produce null.
     */
    private suspend fun fetchActiveLiveStream(accessToken: String): LiveStreamInfo? =
        suspendCancellableCoroutine { cont ->
            val request = Request.Builder()
                .url("$YOUTUBE_API_BASE/liveStreams?part=cdn,status&mine=true&maxResults=5")
                .addHeader("Authorization", "Bearer $accessToken")
                .build()

            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resume(null)
                }
                override fun onResponse(call: Call, response: Response) {
                    // The body is read before the status check, and a null body ends the lookup.
                    // The body can be consumed only once.
                    val body = response.body?.string() ?: run {
                        cont.resume(null)
                        return
                    }
                    if (!response.isSuccessful) {
                        cont.resume(null)
                        return
                    }
                    val json = gson.fromJson(body, JsonObject::class.java)
                    val items = json.getAsJsonArray("items") ?: run {
                        cont.resume(null)
                        return
                    }
                    // Only the first five streams returned are seen, because of maxResults=5. The
                    // first one that passes both filters below is returned.
                    for (item in items) {
                        val obj = item.asJsonObject
                        val streamStatus = obj.getAsJsonObject("status")
                            ?.get("streamStatus")?.asString
                        // For example, a stream whose streamStatus is "inactive" or "error", or
                        // that has no status, is skipped.
                        if (streamStatus != "active" && streamStatus != "ready") continue

                        val cdn = obj.getAsJsonObject("cdn")
                        val ingestion = cdn?.getAsJsonObject("ingestionInfo")
                        val rtmpUrl = ingestion?.get("ingestionAddress")?.asString
                        val streamKey = ingestion?.get("streamName")?.asString
                        val streamId = obj.get("id")?.asString
                        // A stream with an acceptable status but missing its address, key or id is
                        // skipped, not returned half-filled.
                        if (rtmpUrl == null || streamKey == null || streamId == null) continue
                        cont.resume(
                            LiveStreamInfo(
                                id = streamId,
                                rtmpUrl = rtmpUrl,
                                streamKey = streamKey
                            )
                        )
                        return
                    }
                    cont.resume(null)
                }
            })
        }

    /**
     * Sends a fixed 1080p, 30fps RTMP stream definition marked reusable. Unlike the lookup, this
     * call fails by throwing, so fetchOrCreateLiveStream propagates the error.
     */
    private suspend fun createLiveStream(accessToken: String): LiveStreamInfo =
        suspendCancellableCoroutine { cont ->
            val body = """
{
  "snippet": { "title": "LivesObretra Stream" },
  "cdn": {
    "frameRate": "30fps",
    "ingestionType": "rtmp",
    "resolution": "1080p"
  },
  "contentDetails": { "isReusable": true }
}
""".trimIndent()

            val request = Request.Builder()
                .url("$YOUTUBE_API_BASE/liveStreams?part=cdn,snippet,status")
                .addHeader("Authorization", "Bearer $accessToken")
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) =
                    cont.resumeWithException(e)

                override fun onResponse(call: Call, response: Response) {
                    val bodyStr = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        cont.resumeWithException(
                            Exception("YouTube liveStreams.insert falhou: ${response.code} $bodyStr")
                        )
                        return
                    }
                    // A 2xx reply with a blank body is rejected here, before Gson would return
                    // null and the id read below would fail.
                    if (bodyStr.isBlank()) {
                        cont.resumeWithException(Exception("YouTube retornou resposta vazia ao criar stream"))
                        return
                    }
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    val cdn = json.getAsJsonObject("cdn")
                    val ingestion = cdn?.getAsJsonObject("ingestionInfo")

                    // The id is required. A missing ingestion address or stream name becomes an
                    // empty string, so callers may receive a LiveStreamInfo with blank RTMP
                    // fields.
                    cont.resume(LiveStreamInfo(
                        id = json.get("id").asString,
                        rtmpUrl = ingestion?.get("ingestionAddress")?.asString ?: "",
                        streamKey = ingestion?.get("streamName")?.asString ?: ""
                    ))
                }
            })
        }

    /**
     * Cria uma transmissão ao vivo e a vincula ao liveStream (Hub).
     * Retorna o broadcastId do YouTube.
     */
    suspend fun createAndBindBroadcast(accessToken: String, streamId: String): String {
        // The broadcast is created before the bind. If the bind throws, the exception propagates
        // and the broadcast id is not returned.
        val broadcastId = createBroadcast(accessToken)
        bindBroadcast(accessToken, broadcastId, streamId)
        return broadcastId
    }

    private suspend fun createBroadcast(accessToken: String): String =
        suspendCancellableCoroutine { cont ->
            val startTime = Instant.now().plusSeconds(60).toString()
            val body = """
                {
                  "snippet": {
                    "title": "LivesObretra - ${LocalDateTime.now()}",
                    "scheduledStartTime": "$startTime"
                  },
                  "status": {
                    "privacyStatus": "public",
                    "selfDeclaredMadeForKids": false
                  },
                  "contentDetails": {
                    "enableAutoStart": true,
                    "enableAutoStop": true,
                    "latencyPreference": "ultraLow",
                    "monitorStream": { "enableMonitorStream": false }
                  }
                }
            """.trimIndent()

            // part lists snippet, status and contentDetails so the response carries those
            // sections. Only the id field is read from it.
            val request = Request.Builder()
                .url("$YOUTUBE_API_BASE/liveBroadcasts?part=snippet,status,contentDetails")
                .addHeader("Authorization", "Bearer $accessToken")
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) =
                    cont.resumeWithException(e)

                override fun onResponse(call: Call, response: Response) {
                    val bodyStr = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        cont.resumeWithException(
                            Exception("YouTube liveBroadcasts.insert falhou: ${response.code} $bodyStr")
                        )
                        return
                    }
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    cont.resume(json.get("id").asString)
                }
            })
        }

    /**
     * Links the broadcast to the stream so the broadcast takes its video from that stream's
     * ingestion point. Both ids are put into the query string as given, and an empty POST body is
     * sent.
     */
    private suspend fun bindBroadcast(
        accessToken: String,
        broadcastId: String,
        streamId: String
    ) = suspendCancellableCoroutine<Unit> { cont ->
        val request = Request.Builder()
            .url("$YOUTUBE_API_BASE/liveBroadcasts/bind?id=$broadcastId&streamId=$streamId&part=id,contentDetails")
            .addHeader("Authorization", "Bearer $accessToken")
            .post(ByteArray(0).toRequestBody())
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                cont.resumeWithException(e)

            override fun onResponse(call: Call, response: Response) {
                val bodyStr = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    cont.resumeWithException(
                        Exception("YouTube liveBroadcasts.bind falhou: ${response.code} $bodyStr")
                    )
                    return
                }
                // Success carries no data, because the response body is read only for the error
                // message.
                cont.resume(Unit)
            }
        })
    }

    /**
     * Asks YouTube to move the broadcast to complete. Any non-2xx reply, such as one for a
     * broadcast that is not live, is thrown with its status code and body.
     */
    suspend fun endBroadcast(accessToken: String, broadcastId: String) =
        suspendCancellableCoroutine<Unit> { cont ->
            val request = Request.Builder()
                .url("$YOUTUBE_API_BASE/liveBroadcasts/transition?broadcastStatus=complete&id=$broadcastId&part=status")
                .addHeader("Authorization", "Bearer $accessToken")
                .post(ByteArray(0).toRequestBody())
                .build()

            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) =
                    cont.resumeWithException(e)

                override fun onResponse(call: Call, response: Response) {
                    val bodyStr = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        cont.resumeWithException(
                            Exception("YouTube transition complete falhou: ${response.code} $bodyStr")
                        )
                        return
                    }
                    cont.resume(Unit)
                }
            })
        }

    /**
     * True when either token is stored, even if the access token has expired, because a refresh
     * token alone is enough for getValidAccessToken to obtain a new one.
     */
    fun isLoggedIn(): Boolean = getAccessToken().isNotEmpty() || getRefreshToken().isNotEmpty()

    fun getAccessToken(): String = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()

    /**
     * For tokens obtained outside AppAuth. The expiry is set to now plus 3,300,000 ms (55
     * minutes), and the stored refresh token is kept unchanged.
     */
    fun saveGoogleAuthorizationAccessToken(accessToken: String) {
        val refresh = prefs.getString(KEY_REFRESH_TOKEN, "").orEmpty()
        saveTokens(
            accessToken = accessToken,
            refreshToken = refresh,
            expiryMs = System.currentTimeMillis() + 3_300_000
        )
    }

    suspend fun getValidAccessToken(): String {
        val current = getAccessToken()
        val expiry = prefs.getLong(KEY_TOKEN_EXPIRY, 0L)
        // The stored token is reused only until 60 seconds before expiry. For example, with expiry
        // at 1,000,000 it is served while the clock reads below 940,000, and from then on a
        // refresh is tried.
        if (current.isNotEmpty() && System.currentTimeMillis() < expiry - 60_000) {
            return current
        }

        val refresh = getRefreshToken()
        // Without a refresh token, the stale or empty access token is returned as is rather than
        // throwing, so callers may get an expired or empty token.
        if (refresh.isBlank()) return current

        return refreshAccessToken(refresh)
    }

    fun logout() {
        // Clears every stored token and the expiry at once. apply writes to disk in the
        // background, but isLoggedIn reflects the change immediately.
        prefs.edit().clear().apply()
        authService.dispose()
    }

    private fun getRefreshToken(): String = prefs.getString(KEY_REFRESH_TOKEN, "").orEmpty()

    /**
     * Performs the refresh-token grant itself as a form POST with only client_id, and no secret,
     * instead of going through AppAuth.
     */
    private suspend fun refreshAccessToken(refreshToken: String): String =
        suspendCancellableCoroutine { cont ->
            val body = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("client_id", CLIENT_ID)
                .add("refresh_token", refreshToken)
                .build()

            val request = Request.Builder()
                .url(TOKEN_ENDPOINT)
                .post(body)
                .build()

            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

                override fun onResponse(call: Call, response: Response) {
                    val bodyStr = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        cont.resumeWithException(
                            Exception("Falha ao renovar token Google: ${response.code} $bodyStr")
                        )
                        return
                    }
                    val json = gson.fromJson(bodyStr, JsonObject::class.java)
                    val access = json.get("access_token")?.asString ?: ""
                    // If expires_in is missing, 3600 seconds is assumed. For example, expires_in
                    // 3599 gives an expiry of now plus 3,599,000 ms.
                    val expiresInSec = json.get("expires_in")?.asLong ?: 3600L
                    // The same refresh token is stored again, because the reply body's
                    // refresh_token field is never read.
                    saveTokens(access, refreshToken, System.currentTimeMillis() + expiresInSec * 1000)
                    cont.resume(access)
                }
            })
        }

    /**
     * All three values go into one editor, so they are updated together. apply updates the
     * in-memory preferences at once and writes to disk asynchronously.
     */
    private fun saveTokens(accessToken: String, refreshToken: String, expiryMs: Long) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_TOKEN_EXPIRY, expiryMs)
            .apply()
    }
}
