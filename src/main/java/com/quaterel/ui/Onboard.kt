package com.quaterel.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaterel.core.Db

/// First-run onboarding state. Only the "done" flag is persisted; the rest
/// lives for the current run.
object Onboard {
    /**
     * Only the persisted flag survives a restart; this and every other field below start from
     * their initial values on each run.
     */
    var splash by mutableStateOf(true)
    /// Bumped each time onboarding finishes.
    var tick by mutableIntStateOf(0)
    var step by mutableIntStateOf(0)
    var touring by mutableStateOf(false)
    var forward by mutableStateOf(true)
    /// The Look being built during onboarding, if any.
    var draft by mutableStateOf<Look.Choice?>(null)
    var presets by mutableStateOf<Set<String>>(emptySet())
    var editingFromSummary by mutableStateOf(false)
    var quick by mutableStateOf<String?>(null)
    @JvmName("putQuick") fun setQuick(q: String) { quick = q }
    var whatsNew by mutableStateOf<List<ChangeEntry>?>(null)

    /**
     * Any stored value counts as done, not just "1"; only the key's presence is checked.
     */
    fun firstRunDone(): Boolean = Db.store.getString("firstRunDone") != null

    /// Back to the first step with no draft or presets.
    fun resetFlow() {
        // Leaves splash, quick, whatsNew and editingFromSummary untouched.
        step = 0
        touring = false
        forward = true
        draft = null
        presets = emptySet()
    }

    fun finish() {
        // The flag is written before tick changes, so anything reacting to tick already sees
        // firstRunDone() as true.
        Db.store.putString("firstRunDone", "1")
        resetFlow()
        tick++
    }

    fun startReplay() {
        resetFlow()
        // Replay resets the flow but keeps the done flag set.
        Nav.push(Dest.Page("runsetup"))
    }
}
