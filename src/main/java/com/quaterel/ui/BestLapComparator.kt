/*
 * Orders sessions fastest best lap first; sessions without a best lap sort last.
 */
package com.quaterel.ui

import com.quaterel.core.Session

internal class BestLapComparator : Comparator<Session> {
    override fun compare(a: Session, b: Session) =
        compareValues(a.bestLap ?: Double.MAX_VALUE, b.bestLap ?: Double.MAX_VALUE)
}
