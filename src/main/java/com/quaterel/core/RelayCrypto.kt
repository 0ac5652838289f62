/*
 * Turns a shared code into a relay topic and a sealing key, so everyone holding the same code
 * derives both.
 */
package com.quaterel.core

object RelayCrypto {
    /**
     * Case and whitespace are dropped, so "Ab C" and "abc" yield the same topic and key.
     */
    fun normalize(code: String): String =
        code.lowercase().filter { !it.isWhitespace() }

    fun topic(code: String): String =
        "quaterel/" + hex(sha256("quaterel-topic|${normalize(code)}")).substring(0, 32)

    fun key(code: String): ByteArray =
        sha256("quaterel-key|${normalize(code)}")

    fun seal(data: ByteArray, code: String) = gcmSeal(data, key(code))
    fun open(data: ByteArray, code: String) = gcmOpen(data, key(code))

    // 31 unambiguous characters: no 0/o, no 1/l/i
    private const val chars = "abcdefghjkmnpqrstuvwxyz23456789"

    fun makeCode(length: Int = 8): String =
        String(CharArray(length) { chars[rng.nextInt(chars.length)] })
}
