package com.quaterel.ui

import com.quaterel.app.SocialApi

private suspend fun reportAndBlock(handle: String) {
    // Any Exception, including cancellation, propagates, so callers see a failure.
    SocialApi.block(handle, true)
}
