package com.quaterel.ui

import androidx.compose.runtime.MutableState
import com.quaterel.app.PublicProfile
import com.quaterel.app.SocialApi
import kotlin.coroutines.cancellation.CancellationException

suspend fun blockRider(
    handle: String,
    profile: MutableState<PublicProfile?>,
    error: MutableState<String?>,
) {
    // The block is reported to the user only when the request succeeds.
    try {
        SocialApi.block(handle, true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.errText("Couldn't block @$handle.")
        return
    }
    // The profile is closed once the request has succeeded.
    profile.value = null
    error.value = "You blocked @$handle."
}
