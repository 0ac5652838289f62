package com.quaterel.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Db
import android.os.Looper
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.runners.model.Statement

/**
 * Runs before MainActivity starts. Each test gets a new Application, so AppCore's once-per-process
 * wiring is redone for it; with [onboarded] the rider has already accepted the terms and finished setup.
 */
fun appStart(onboarded: Boolean = true): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            for (f in listOf("storeReady", "started"))
                AppCore::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, false)
            AppCore.ensureStore(ApplicationProvider.getApplicationContext())
            Onboard.splash = !onboarded; Onboard.resetFlow(); Nav.stack.clear(); Nav.goTab(0)
            if (onboarded) { Terms.accept(); Db.store.putString("firstRunDone", "1"); Cfg.lastSeenVersion = "beta 9.8" }
            base.evaluate()
        }
    }
}

/**
 * Moves both clocks on by [ms]: the main looper's (AppCore's debounced redraw waits 120 ms) and Compose's,
 * stepped by hand since some screens animate for ever.
 */
fun ComposeTestRule.settle(ms: Long = 300) {
    mainClock.autoAdvance = false
    mainClock.advanceTimeBy(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    mainClock.advanceTimeBy(50)
}

/** Taps the first node showing [text], then lets the app settle. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    onAllNodesWithText(text, substring = substring).onFirst().performClick()
    settle()
}

/** Opens a page the way the settings rows do. */
fun ComposeTestRule.open(dest: Dest) { runOnIdle { Nav.push(dest) }; settle() }
fun ComposeTestRule.open(key: String) = open(Dest.Page(key))
