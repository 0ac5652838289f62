package com.quaterel.ui

import com.quaterel.core.Bus
import com.quaterel.core.Clock
import com.quaterel.core.Db
import com.quaterel.core.getInt
import com.quaterel.core.putInt
import com.quaterel.core.putLong

object Terms {
    // Only acceptance of terms version 2 or later counts.
    val accepted: Boolean get() = Db.store.getInt("termsAcceptedV", 0) >= TERMS_VERSION

    fun accept() {
        // This must stay at or above the threshold that accepted tests.
        Db.store.putInt("termsAcceptedV", TERMS_VERSION)
        Db.store.putLong("termsAcceptedAt", Clock.now())
        // Observers are notified only after both values are written.
        Bus.changed()
    }
}
