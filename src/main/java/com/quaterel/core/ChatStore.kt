package com.quaterel.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatStore(private val store: KeyValueStore, private val myCode: () -> String) {
    val threads = ArrayList<ChatThread>()
    val unreadTotal: Int
        get() = threads.filter { !it.muted }.sumOf { it.unread }
    var openId: String? = null

    var popups: Boolean
        get() = getBool(store, "chatPopups", true)
        set(v) = putBool(store, "chatPopups", v)
    var readAloud: Boolean
        get() = getBool(store, "chatSpeak", false)
        set(v) = putBool(store, "chatSpeak", v)

    init {
        (Json.parseOrNull(store.getString("chatsV1") ?: "[]") as? List<*>)
            ?.forEach { row ->
                @Suppress("UNCHECKED_CAST")
                (row as? Map<String, Any?>)?.let { ChatThread.fromJson(it) }?.let { threads.add(it) }
            }
    }

    fun thread(id: String): ChatThread? = threads.firstOrNull { it.id == id }
    fun isMine(m: ChatMessage): Boolean = FriendCrypto.clean(m.from) == FriendCrypto.clean(myCode())

    fun ensure(id: String, kind: String, title: String, secret: String?,
               members: List<String> = emptyList()): ChatThread {
        thread(id)?.let { return it }
        val created = ChatThread(id, kind, title, secret, members.toMutableList(),
            updated = Clock.nowSeconds())
        threads.add(created); save(); return created
    }

    /** Insert one message in timestamp order; true when it was new. */
    fun add(m: ChatMessage, to: String): Boolean {
        val msgThread = thread(to) ?: return false
        if (msgThread.messages.any { it.id == m.id }) return false

        val index = msgThread.messages.indexOfFirst { it.t > m.t }
            .let { if (it < 0) msgThread.messages.size else it }
        msgThread.messages.add(index, m)
        while (msgThread.messages.size > 150) msgThread.messages.removeAt(0)
        msgThread.updated = maxOf(msgThread.updated, m.t)

        if (!isMine(m)) {
            if (openId != to) msgThread.unread++
            if (msgThread.kind != "dm" && !msgThread.members.contains(m.name))
                msgThread.members.add(m.name)
        }
        save(); return true
    }

    fun addMembers(id: String, names: List<String>) {
        val chatThread = thread(id) ?: return
        names.forEach { if (!chatThread.members.contains(it)) chatThread.members.add(it) }
        save()
    }

    fun markRead(id: String) {
        val readThread = thread(id) ?: return
        if (readThread.unread == 0) return
        readThread.unread = 0; save()
    }

    fun setMuted(id: String, on: Boolean) { thread(id)?.muted = on; save() }

    fun clear(id: String) {
        val clearedThread = thread(id) ?: return
        clearedThread.messages.clear(); clearedThread.unread = 0; save()
    }

    fun delete(id: String) { threads.removeAll { it.id == id }; save() }

    /** Marks my messages up to `upTo` as seen. */
    fun markSeen(threadId: String, upTo: Double) {
        var dirty = false
        val seenThread = thread(threadId) ?: return
        seenThread.messages.forEach {
            if (isMine(it) && it.seen != true && it.t <= upTo) { it.seen = true; dirty = true }
        }
        if (dirty) save()
    }

    /** Recent lines, oldest first. */
    fun recentText(threadId: String, count: Int = 50): String {
        val chatThread = thread(threadId) ?: return ""
        val f = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
        return chatThread.messages.takeLast(count).joinToString("\n") { m ->
            val who = if (isMine(m)) "(reporter)" else m.name.ifEmpty { "Rider" }
            "[${f.format(Date((m.t * 1000).toLong()))}] $who: ${m.text.take(150)}"
        }
    }

    /** Drop one rider's messages in every thread. */
    fun removeMessages(from: String) {
        val c = FriendCrypto.clean(from)
        var changed = false
        threads.forEach { t ->
            if (t.messages.removeAll { FriendCrypto.clean(it.from) == c }) changed = true
        }
        if (changed) save()
    }

    fun save() {
        store.putString("chatsV1", Json.write(threads.map(ChatThread::toJson)))
        onChange?.invoke()
        Bus.changed()
    }

    var onChange: (() -> Unit)? = null
}
