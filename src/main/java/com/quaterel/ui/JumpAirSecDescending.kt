package com.quaterel.ui

import com.quaterel.core.JumpRecord

/** Sort comparator: jumps with the longest hang time first. */
class JumpAirSecDescending : Comparator<JumpRecord> {
    /**
     * The arguments are swapped to get descending order.
     */
    override fun compare(a: JumpRecord, b: JumpRecord): Int = compareValues(b.airSec, a.airSec)
}
