/*
 * Immutable snapshot of viewer count, like count and chat id.
 */
package br.com.obretra.livestorro.chat

data class LiveStats(
    val concurrentViewers: Long,
    val likeCount: Long,
    val liveChatId: String
)
