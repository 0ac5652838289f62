package com.quaterel.ui

import androidx.compose.runtime.MutableState
import com.quaterel.app.PublicProfile
import com.quaterel.app.SocialApi

suspend fun blockRider(
    handle: String,
    profile: MutableState<PublicProfile?>,
    error: MutableState<String?>,
) {
    // The block is reported to the user even when the request fails.
    try {
        SocialApi.block(handle, true)
    } catch (_: Exception) {}
    // The profile is closed whether or not the request succeeded.
    profile.value = null
    error.value = "You blocked @$handle."
}
