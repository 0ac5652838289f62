/*
 * Defines the fixed catalogue of hazard kinds and resolves a kind id to its display details.
 * Lookups go through info, which falls back to the final entry, the generic "other" hazard. This
 * way an unrecognised id still gets a name, colour and spoken phrase.
 */
package com.quaterel.core

/** Hazard kinds. */
object HazardKind {

    /**
     * One hazard kind: display name, emoji, colour (ARGB) and the phrase
     * spoken for it.
     */
    class Info(val id: String, val name: String, val emoji: String, val color: Long, val spoken: String) {
        /**
         * The icon is computed from id on each read rather than stored. Any id outside the eight
         * named cases, including "other", gets the warning-triangle icon.
         */
        val icon: String
            get() = when (id) {
                "rocks" -> "mountain.2.fill"
                "hole"  -> "circle.dashed"
                "sand"  -> "wind"
                "mud"   -> "drop.fill"
                "water" -> "water.waves"
                "jump"  -> "arrow.up.right"
                "tree"  -> "tree.fill"
                "blind" -> "eye.slash.fill"
                else    -> "exclamationmark.triangle.fill"
            }
    }

    val all: List<Info> = listOf(
        Info("rocks", "Rocks",         "\uD83E\uDEA8",       0xFF8E8E93, "Rocks ahead"),
        Info("hole",  "Hole or rut",   "\uD83D\uDD73\uFE0F", 0xFFAC8E68, "Hole ahead"),
        Info("sand",  "Soft sand",     "\uD83C\uDFDC\uFE0F", 0xFFFFD60A, "Soft sand ahead"),
        Info("mud",   "Mud",           "\uD83D\uDFEB",       0xFFAC8E68, "Mud ahead"),
        Info("water", "Water",         "\uD83D\uDCA7",       0xFF64D2FF, "Water ahead"),
        Info("jump",  "Big jump",      "\uD83C\uDFD4\uFE0F", 0xFFFF375F, "Big jump ahead"),
        Info("tree",  "Tree or branch","\uD83C\uDF33",       0xFF30D158, "Tree ahead"),
        Info("blind", "Blind corner",  "\uD83D\uDE48",       0xFFFF9F0A, "Blind corner ahead"),
        Info("other", "Hazard",        "\u26A0\uFE0F",       0xFFFF453A, "Hazard ahead"),
    )

    /**
     * Keep "other" as the last entry in all, since unknown ids resolve to it.
     */
    fun info(id: String): Info = all.firstOrNull { it.id == id } ?: all.last()
}
