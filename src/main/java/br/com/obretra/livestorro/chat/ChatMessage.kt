/*
 * Immutable chat message with author details, and optional super chat, moderator and owner flags.
 */
package br.com.obretra.livestorro.chat

data class ChatMessage(
    val id: String,
    val authorName: String,
    val authorPhotoUrl: String,
    val message: String,
    val publishedAt: String,
    val isSuperChat: Boolean = false,
    val superChatAmount: String? = null,
    val isModerator: Boolean = false,
    val isOwner: Boolean = false
)
