/*
 * Toggles following for a profile's handle, then shows the server's returned follow state and
 * follower count and mirrors the follow state into the profile store.
 */
package com.quaterel.ui

import androidx.compose.runtime.MutableState
import com.quaterel.app.ProfileStore
import com.quaterel.app.PublicProfile
import com.quaterel.app.SocialApi
import com.quaterel.core.Fx

suspend fun followRider(
    p: PublicProfile,
    profile: MutableState<PublicProfile?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val (nowFollowing, count) = SocialApi.follow(p.handle, !p.isFollowing)
        profile.value = p.copy(isFollowing = nowFollowing, followers = count)
        ProfileStore.applyFollow(nowFollowing)
        Fx.haptic("light")
    } catch (e: Exception) {
        error.value = errText(e, "")
    }
    // Reached after both success and a caught failure.
    busy.value = false
}
