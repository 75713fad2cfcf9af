/*
 * Holds the studio screen state for a live stream and a local recording and publishes it as a
 * single StateFlow, always replacing it with a copy of the current value. In API mode,
 * prepareLiveStream gets a token, a stream endpoint and a bound broadcast from AuthManager, and
 * the UI then reports stream and recording events back here. Those events start and stop one
 * shared elapsed-seconds timer, plus a 30-second stats poll that finds the chat ID and hands chat
 * polling to ChatManager. Manual and offline modes skip broadcast setup, ending and stats polling.
 * Recording and streaming share the timer, so each stop cancels it only when the other is off.
 */
package br.com.obretra.livestorro.ui.studio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.obretra.livestorro.auth.AuthManager
import br.com.obretra.livestorro.chat.ChatManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only this class writes the state; the UI reads it through the read-only state property.
     */
    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state

    private val authManager = AuthManager(application)
    private val chatManager = ChatManager()

    // IDs of the current broadcast, its chat and the token used for it
    private var broadcastId = ""
    private var liveChatId = ""
    /**
     * The last token used by the stats poll, which compares against it to notice a refresh.
     */
    private var accessToken = ""

    // Manual mode: streaming to a user-supplied RTMP URL, API calls are skipped
    private var manualMode = false

    // Offline mode: only local recording, no streaming
    private var offlineMode = false

    private var timerJob: Job? = null
    private var statsJob: Job? = null

    init {
        authManager.init()
    }

    // ===== Stream Preparation =====

    fun prepareLiveStream() {
        // In these modes nothing is fetched, so an rtmpUrl set by useManualStream is left as it
        // is.
        if (manualMode || offlineMode) return

        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            try {
                // The three calls run in order: the broadcast is bound to the stream ID just
                // fetched. If any step throws, rtmpUrl keeps its old value and the error is shown
                // instead.
                accessToken = authManager.getValidAccessToken()

                // Fetch or create the stream endpoint
                val streamResult = authManager.fetchOrCreateLiveStream(accessToken)

                // Create and bind broadcast
                broadcastId = authManager.createAndBindBroadcast(accessToken, streamResult.id)

                _state.value = _state.value.copy(
                    isLoading = false,
                    rtmpUrl = streamResult.fullRtmpUrl
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = "Erro ao preparar live: ${e.message}"
                )
            }
        }
    }

    /**
     * The two mode flags are always set as a pair here, so at most one of them ends up true.
     */
    fun useManualStream(rtmpUrl: String) {
        manualMode = true
        offlineMode = false
        _state.value = _state.value.copy(isLoading = false, errorMessage = null, rtmpUrl = rtmpUrl)
    }

    fun useManualSetupMode() {
        manualMode = true
        offlineMode = false
        // Viewer, like and chat values from an earlier API live are reset because no stats poll
        // runs in this mode.
        _state.value = _state.value.copy(
            isLoading = false, errorMessage = null,
            concurrentViewers = 0, likeCount = 0, chatMessages = emptyList(),
            rtmpUrl = ""
        )
    }

    fun useOfflineMode() {
        offlineMode = true
        manualMode = false
        _state.value = _state.value.copy(
            isLoading = false, errorMessage = null,
            concurrentViewers = 0, likeCount = 0, chatMessages = emptyList(),
            rtmpUrl = ""
        )
    }

    // ===== Stream Lifecycle =====

    fun onStreamStarted() {
        _state.value = _state.value.copy(isStreaming = true, errorMessage = null)
        // startTimer counts again from zero, even if a recording was already counting.
        startTimer()

        if (!manualMode && !offlineMode) {
            // Start polling stats and chat
            startStatsPolling()
        }
    }

    fun onStreamStopped() {
        // If a recording is still on, the running timer overwrites this zero with its own count on
        // the next tick.
        _state.value = _state.value.copy(isStreaming = false, elapsedSeconds = 0)
        // The timer is shared with recording, so it keeps running while a recording is still on.
        if (!_state.value.isRecording) timerJob?.cancel()
        statsJob?.cancel()
        chatManager.stopPolling()
        // Cleared with the polling, so the next live starts chat polling again.
        liveChatId = ""
    }

    fun onStreamError(reason: String) {
        _state.value = _state.value.copy(
            isStreaming = false,
            errorMessage = "Erro de conexão: $reason"
        )
        // Same teardown as onStreamStopped, but elapsedSeconds is kept and an error is shown.
        if (!_state.value.isRecording) timerJob?.cancel()
        statsJob?.cancel()
        chatManager.stopPolling()
        liveChatId = ""
    }

    fun endLive() {
        viewModelScope.launch {
            try {
                // An empty broadcastId means preparation never finished, so there is nothing to
                // end remotely.
                if (!manualMode && !offlineMode && broadcastId.isNotEmpty()) {
                    val token = authManager.getValidAccessToken()
                    authManager.endBroadcast(token, broadcastId)
                }
            } catch (_: Exception) {
                // Ignore errors on cleanup
            }
            // Runs whether ending the broadcast succeeded or failed.
            onStreamStopped()
        }
    }

    fun toggleMic(isMuted: Boolean) {
        _state.value = _state.value.copy(isMuted = isMuted)
    }

    // ===== Recording =====

    fun onRecordingStarted() {
        _state.value = _state.value.copy(isRecording = true, errorMessage = null, elapsedSeconds = 0)
        startTimer()
    }

    fun onRecordingStopped() {
        _state.value = _state.value.copy(isRecording = false, elapsedSeconds = 0)
        // The timer goes on while streaming, but elapsedSeconds is first set to zero.
        if (!_state.value.isStreaming) timerJob?.cancel()
    }

    fun clearError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    // ===== Timer =====

    private fun startTimer() {
        // Cancelling first keeps a single loop writing elapsedSeconds.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // The count is local to each job, so the first update after a restart is 1.
            var seconds = 0L
            while (isActive) {
                delay(1000)
                seconds++
                _state.value = _state.value.copy(
                    elapsedSeconds = seconds
                )
            }
        }
    }

    // ===== Stats & Chat Polling =====

    private fun startStatsPolling() {
        statsJob = viewModelScope.launch {
            while (isActive) {
                try {
                    // The token is checked on every round, so a live that outlasts it goes on with a
                    // refreshed one, and chat polling restarts with it from the same page.
                    val token = authManager.getValidAccessToken()
                    if (token != accessToken && liveChatId.isNotEmpty()) startChatPolling(liveChatId, token)
                    accessToken = token
                    // A null result skips the update for this round, and the next try comes 30
                    // seconds later.
                    val stats = chatManager.fetchLiveStats(broadcastId, token)
                    if (stats != null) {
                        _state.value = _state.value.copy(
                            concurrentViewers = stats.concurrentViewers,
                            likeCount = stats.likeCount
                        )

                        // Start chat polling once we have the liveChatId
                        if (liveChatId.isEmpty() && stats.liveChatId.isNotEmpty()) {
                            liveChatId = stats.liveChatId
                            startChatPolling(liveChatId, token)
                        }
                    }
                } catch (_: Exception) {
                    // Stats are best-effort
                }
                // The delay sits outside the try block, so a failed round also waits 30 seconds
                // before retrying.
                delay(30_000) // Poll every 30 seconds
            }
        }
    }

    private fun startChatPolling(chatId: String, token: String) {
        // Each start replaces the callback. Each batch is reversed and put at the front: if a
        // batch [a, b, c] arrives oldest first on top of [x], the list becomes [c, b, a, x], and
        // take(200) drops the oldest entries.
        chatManager.onNewMessages = { newMessages ->
            val currentMessages = _state.value.chatMessages.toMutableList()
            currentMessages.addAll(0, newMessages.reversed()) // Newest first
            // Keep only the newest 200 messages
            val trimmed = currentMessages.take(200)
            _state.value = _state.value.copy(chatMessages = trimmed)
        }
        chatManager.startPolling(chatId, token)
    }

    override fun onCleared() {
        super.onCleared()
        // Releases ChatManager when the ViewModel goes away. The timer and stats jobs end with
        // viewModelScope.
        chatManager.release()
    }

    // ===== Formatting =====

    fun formatDuration(seconds: Long): String {
        // For example, 3725 gives h=1, m=2, s=5, shown as "01:02:05". 125 gives "02:05" because
        // the hour part is left out when it is zero.
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return if (h > 0) {
            String.format("%02d:%02d:%02d", h, m, s)
        } else {
            String.format("%02d:%02d", m, s)
        }
    }
}
