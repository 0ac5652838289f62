package com.quaterel.ui

import androidx.compose.runtime.DisposableEffectResult
import com.quaterel.core.ChatStore

/** Clears the store's open thread id on dispose, if it still points at this thread. */
internal class ClearOpenIdEffect(
    private val store: ChatStore,
    private val id: String,
) : DisposableEffectResult {
    override fun dispose() {
        // If another thread opened meanwhile, its id is left in place.
        if (store.openId == id) store.openId = null
    }
}
