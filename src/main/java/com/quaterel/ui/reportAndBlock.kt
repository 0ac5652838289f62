package com.quaterel.ui

import com.quaterel.app.SocialApi

private suspend fun reportAndBlock(handle: String) {
    // Any Exception, including cancellation, is swallowed, so callers never see a failure.
    try {
        SocialApi.block(handle, true)
    } catch (_: Exception) {}
}
