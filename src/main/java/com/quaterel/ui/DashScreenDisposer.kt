/*
 * On disposal, clears the dashboard-open flag and, when an activity is given, leaves immersive
 * mode and reapplies keep-screen-on.
 */
package com.quaterel.ui

import androidx.compose.runtime.DisposableEffectResult
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity

class DashScreenDisposer(private val act: MainActivity?) : DisposableEffectResult {
    override fun dispose() {
        AppCore.dashOpen = false
        act?.setDashImmersive(false)
        act?.applyKeepScreenOn()
    }
}
