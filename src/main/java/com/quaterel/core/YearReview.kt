package com.quaterel.core

/** Ruig's year-in-review line, picked by the year's ride count. */
fun ruigYearLine(y: YearSummary): String {
    val n = y.rides
    // Bands are 0, 1–9, 10–39 and 40 or more rides.
    return when {
        n == 0 -> "Ruig: \"Nothing. Not one ride. Detention.\""
        n < 10 -> "Ruig: \"$n rides. My nan rides more.\""
        n < 40 -> "Ruig: \"$n rides. Acceptable. Do better.\""
        else -> "Ruig: \"$n rides. I am almost impressed.\""
    }
}
