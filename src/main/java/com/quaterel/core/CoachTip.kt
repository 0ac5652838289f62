/*
 * Immutable holder for one tip's kind, icon name, title and detail text.
 */
package com.quaterel.core

class CoachTip(val kind: TipKind, val icon: String, val title: String, val detail: String)
