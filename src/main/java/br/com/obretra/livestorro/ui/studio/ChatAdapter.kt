/*
 * Shows chat messages in a RecyclerView, one inflated item_chat_message row per message.
 * submitList swaps the whole list and redraws every row. bind styles each row: the author color
 * follows the author's role, and a super chat row shows its amount on a distinct background.
 */
package br.com.obretra.livestorro.ui.studio

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.obretra.livestorro.R
import br.com.obretra.livestorro.chat.ChatMessage

class ChatAdapter : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    /**
     * Readable from outside so callers can inspect what is displayed; only submitList replaces it.
     */
    var currentMessages: List<ChatMessage> = emptyList()
        private set

    fun submitList(messages: List<ChatMessage>) {
        currentMessages = messages
        // Redraws the whole list on each submit with no diffing, so every call rebinds all visible
        // rows.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chat_message, parent, false)
        return ChatViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        holder.bind(currentMessages[position])
    }

    override fun getItemCount(): Int = currentMessages.size

    class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvAuthor: TextView = view.findViewById(R.id.tv_author)
        private val tvMessage: TextView = view.findViewById(R.id.tv_message)
        private val tvSuperChat: TextView = view.findViewById(R.id.tv_superchat)

        fun bind(msg: ChatMessage) {
            tvAuthor.text = msg.authorName
            // Owner takes priority over moderator when both flags are set; everyone else gets the
            // default gray.
            tvAuthor.setTextColor(
                when {
                    msg.isOwner -> Color.parseColor("#FFD700")
                    msg.isModerator -> Color.parseColor("#5E9BFF")
                    else -> Color.parseColor("#AAAAAA")
                }
            )
            tvMessage.text = msg.message

            // Both branches set visibility and background because recycled holders keep the
            // previous row's styling. A super chat flag without an amount renders as a plain
            // message.
            if (msg.isSuperChat && msg.superChatAmount != null) {
                tvSuperChat.visibility = View.VISIBLE
                tvSuperChat.text = msg.superChatAmount
                itemView.setBackgroundColor(Color.parseColor("#1A2A1A"))
            } else {
                tvSuperChat.visibility = View.GONE
                itemView.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }
}
