/*
 * Exposes the coach sort setting through StringPref, with the default "best".
 */
package com.quaterel.ui

import com.quaterel.core.StringPref

internal object CoachPrefs {
    var sort by StringPref("coachSort", "best")
}
