/*
 * Holds one conversation's members, messages and counters, and converts it to and from a
 * JsonObject map. toJson nests each message through ChatMessage.toJson, and fromJson rebuilds the
 * thread, needing only "id" and defaulting every other field.
 */
package com.quaterel.core

/** A conversation plus metadata. */
data class ChatThread(
    val id: String,
    val kind: String,
    var title: String,
    val secret: String? = null,
    val members: MutableList<String> = mutableListOf(),
    val messages: MutableList<ChatMessage> = mutableListOf(),
    var unread: Int = 0,
    var muted: Boolean = false,
    var updated: Double = 0.0,
) {
    /**
     * Null when the thread has no messages yet.
     */
    val last: ChatMessage? get() = messages.lastOrNull()

    /**
     * Muted is written as null rather than false.
     */
    fun toJson(): JsonObject = jsonOf(
        "id" to id, "kind" to kind, "title" to title, "secret" to secret,
        "members" to members,
        "messages" to messages.map { it.toJson() },
        "unread" to unread, "muted" to (if (muted) true else null),
        "updated" to updated,
    )

    companion object {
        // Returns null when no "id" string is found; member entries that are not strings and
        // messages that fail to parse are skipped.
        fun fromJson(m: JsonObject): ChatThread? {
            val id = m.str("id") ?: return null
            val t = ChatThread(
                id = id,
                kind = m.str("kind") ?: "dm",
                title = m.str("title") ?: "",
                secret = m.str("secret"),
            )
            for (o in m.list("members") ?: emptyList()) (o as? String)?.let { t.members.add(it) }
            for (o in m.list("messages") ?: emptyList()) {
                val msg = (o as? JsonObject)?.let { ChatMessage.fromJson(it) }
                if (msg != null) t.messages.add(msg)
            }
            t.unread = m.int("unread") ?: 0
            // A missing or null "muted" falls back to false, matching how toJson writes it.
            t.muted = m.bool("muted") ?: false
            t.updated = m.dbl("updated") ?: 0.0
            return t
        }
    }
}
