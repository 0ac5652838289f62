package com.quaterel.core

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal val rng = SecureRandom()

fun sha256(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))

/** Lowercase hex of [b]. */
fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

/** AES-GCM with a random 12-byte nonce put in front of the ciphertext; null on failure. */
fun gcmSeal(data: ByteArray, key: ByteArray): ByteArray? = try {
    val iv = ByteArray(12).also { rng.nextBytes(it) }
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    iv + c.doFinal(data)
} catch (e: Exception) { null }

/** Opens what [gcmSeal] made; null when the key is wrong or the data was changed. */
fun gcmOpen(data: ByteArray, key: ByteArray): ByteArray? = try {
    if (data.size < 12 + 16) null else {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, 12))
        c.doFinal(data, 12, data.size - 12)
    }
} catch (e: Exception) { null }
