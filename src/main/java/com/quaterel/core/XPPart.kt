package com.quaterel.core

/** One XP line item: title, icon, note and amount. */
class XPPart(val title: String, val icon: String, val note: String, val xp: Int)
