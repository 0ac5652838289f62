package com.quaterel.core

class FriendIdentity(private val store: KeyValueStore) {
    // the code you hand out. made once and kept
    val code: String get() = store.getString("friendCodeV1") ?: run {
        // The first read makes and stores a 10-char code. Later reads return the stored one.
        RelayCrypto.makeCode(10).also { store.putString("friendCodeV1", it) }
    }

    // made once and kept, like the code
    val secret: String get() = store.getString("friendSecretV1") ?: newSecret()

    /**
     * Overwrites the stored secret, so presence, dm and group topics made from the old one no
     * longer match.
     */
    fun newSecret(): String = RelayCrypto.makeCode(16).also {
        store.putString("friendSecretV1", it)
    }

    // new code and new secret
    fun renew() {
        store.putString("friendCodeV1", RelayCrypto.makeCode(10))
        newSecret()
    }

    // the code in upper case, split after five characters
    fun pretty(): String = prettyCode(code)

    companion object {
        // "abcdefghij" becomes "ABCDE-FGHIJ". Codes of five or fewer chars are only uppercased.
        fun prettyCode(code: String): String =
            code.uppercase().let { if (it.length > 5) it.substring(0, 5) + "-" + it.substring(5) else it }
    }
}
