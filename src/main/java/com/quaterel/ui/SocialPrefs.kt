/*
 * Exposes a string preference keyed socialTab, with "feed" as its default.
 */
package com.quaterel.ui

import com.quaterel.core.StringPref

private object SocialPrefs {
    var tab by StringPref("socialTab", "feed")
}
