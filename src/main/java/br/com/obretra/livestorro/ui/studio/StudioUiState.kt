/*
 * Immutable snapshot of the studio screen's state: stream, recording and connection flags, error
 * text, counters, chat list, mic state and RTMP address; the defaults describe an idle studio.
 */
package br.com.obretra.livestorro.ui.studio

import br.com.obretra.livestorro.chat.ChatMessage

data class StudioUiState(
    val isStreaming: Boolean = false,
    val isRecording: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val elapsedSeconds: Long = 0L,
    val concurrentViewers: Long = 0L,
    val likeCount: Long = 0L,
    val chatMessages: List<ChatMessage> = emptyList(),
    val isMuted: Boolean = false,
    val rtmpUrl: String = "",
)
