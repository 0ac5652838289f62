package com.quaterel.core

/// Away-from-you, ascending: closest rider first, a null gap last.
class ConvoyAwayComparator : Comparator<ConvoyEntry> {
    /**
     * A null gap counts as Double.MAX_VALUE, so it sorts after every real gap, and two nulls
     * compare equal.
     */
    override fun compare(a: ConvoyEntry, b: ConvoyEntry): Int =
        (a.away ?: Double.MAX_VALUE).compareTo(b.away ?: Double.MAX_VALUE)
}
