/*
 * Defines three tip categories: GOOD, WATCH and IDEA.
 */
package com.quaterel.core

enum class TipKind {
    GOOD,
    WATCH,
    IDEA,
}
