package com.quaterel.ui

import com.quaterel.core.ChatThread
import kotlin.comparisons.compareValues

// Newest updated thread first.
private fun ChatThreadUpdatedComparator() =
    Comparator<ChatThread> { t1, t2 ->
        compareValues(
            t2.updated,
            t1.updated,
        )
    }
