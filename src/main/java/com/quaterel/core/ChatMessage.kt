package com.quaterel.core

data class ChatMessage(
    val id: String, val from: String, val name: String, val text: String,
    val t: Double, var seen: Boolean? = null) {
    fun toJson(): Map<String, Any?> =
        jsonOf("id" to id, "from" to from, "name" to name, "text" to text, "t" to t, "seen" to seen)

    companion object {
        fun fromJson(m: Map<String, Any?>): ChatMessage? {
            val id = str(m, "id") ?: return null
            return ChatMessage(id, str(m, "from") ?: "", str(m, "name") ?: "",
                str(m, "text") ?: "", dbl(m, "t") ?: 0.0,
                bool(m, "seen"))
        }
    }
}
