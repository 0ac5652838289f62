/*
 * Lists the widgets a screen layout can hold, each with an id, display text, icon name, a default
 * width flag and a lapOnly flag, plus text codecs for saving layouts. A layout is a
 * comma-separated id list that parse reads and encode writes. Per-widget sizes are stored
 * separately as "id:w" or "id:s" pairs, which sizes and encodeSizes handle. Every decoder goes
 * through byId, so stored text naming an unknown id just loses that entry.
 */
package com.quaterel.ui

// The widgets that can be arranged on the screen, stored by id.
enum class SpeedWidget(
    val id: String,
    val title: String,
    val blurb: String,
    val icon: String,
    val wide: Boolean,
    val lapOnly: Boolean,
) {
    LAP("lap", "Live lap time", "The lap you're on right now", "stopwatch", false, true),
    LAST("last", "Last lap", "Your most recent lap", "arrow.counterclockwise", false, true),
    BEST("best", "Best lap", "Your fastest lap this session", "trophy", false, true),
    DELTA("delta", "Gap to best lap", "Ahead or behind your best lap, live", "plusminus", false, true),
    DISTANCE("distance", "Distance", "How far you've ridden this session", "road.lanes", false, false),
    HEADING("heading", "Heading", "Compass direction", "safari", false, false),
    TOP_SPEED("topSpeed", "Top speed", "Fastest speed, with a reset button", "bolt.fill", true, false),
    JUMPS("jumps", "Jumps and air time", "Jump count, longest air and hardest landing", "arrow.up.right", true, false),
    RIDERS("riders", "Nearby riders", "Speed, last lap and distance of each rider", "person.2.fill", true, false),
    GAP("gap", "Gap to nearest rider", "Seconds to the nearest rider on track", "arrow.left.arrow.right", true, true),
    LEADERBOARD("leaderboard", "Leaderboard", "Everyone in the group ranked by best lap", "list.number", true, true),
    FLAG("flag", "Flag button", "Warn the group about a hazard", "flag.fill", true, false),
    PREDICTED("predicted", "Predicted lap time", "What this lap will come to if you keep this pace", "wand.and.stars", false, true),
    TARGET("target", "Target lap pace", "Ahead or behind your target lap time", "scope", false, true),
    HEAT("heat", "Phone heat", "How hot the phone is (cool, warm, hot, very hot)", "thermometer.medium", false, false),
    BATTERY("battery", "Battery and drain", "Battery left and how fast it's draining", "battery.75percent", false, false),
    NOW_PLAYING("nowPlaying", "Now playing (music)", "The song that's playing, with play, pause and skip", "music.note", true, false),
    LEAN("lean", "Lean angle and wheelies", "How far the bike is leaning, plus wheelie timer (needs calibrating)", "bicycle", true, false),
    FUEL("fuel", "Fuel range", "Fuel left, and how many minutes and laps it lasts", "fuelpump.fill", true, false),
    ;

    companion object {
        /**
         * Linear scan over entries. The match is exact, case-sensitive and untrimmed, so callers
         * must trim first, as parse does. Returns null for an unknown id.
         */
        fun byId(id: String): SpeedWidget? = entries.firstOrNull { it.id == id }

        /**
         * Default layouts are in the format parse reads, and every id in this list and in
         * DEFAULT_RIDE matches an entry.
         */
        const val DEFAULT = "riders,leaderboard,flag,topSpeed"

        const val DEFAULT_RIDE = "topSpeed,distance,heading,battery,heat,jumps,nowPlaying"

        // Parses "id:w,id:s" pairs: "w" marks a wide widget, anything else a small one.
        // Malformed pairs and unknown ids are skipped.
        fun sizes(text: String): Map<SpeedWidget, Boolean> = buildMap {
            for (pair in text.split(",")) {
                val parts = pair.split(":")
                // A pair with no colon or with extra colons, such as "lap:w:x", fails this check.
                if (parts.size != 2) continue
                // Ids are not trimmed here, unlike in parse, so " lap:w" is dropped. A later pair
                // for the same id overwrites the earlier one.
                val widget = byId(parts[0]) ?: continue
                put(widget, parts[1] == "w")
            }
        }

        /**
         * Sorting makes the output independent of map order: {topSpeed=true, lap=false} encodes as
         * "lap:s,topSpeed:w".
         */
        fun encodeSizes(map: Map<SpeedWidget, Boolean>): String =
            map.entries.map { "${it.key.id}:${if (it.value) "w" else "s"}" }.sorted().joinToString(",")

        // Order preserved, unknown ids and duplicates dropped.
        fun parse(text: String): List<SpeedWidget> {
            // Records the widgets already added so the first occurrence wins: "lap, best,lap"
            // yields [LAP, BEST].
            val seen = HashSet<SpeedWidget>()
            return buildList {
                for (id in text.split(",")) {
                    // Trimming lets spaces around commas through. Text that matches no id,
                    // including an empty string, adds nothing.
                    val widget = byId(id.trim()) ?: continue
                    if (seen.add(widget)) add(widget)
                }
            }
        }

        /**
         * Writes no spaces, so parse(encode(list)) returns the same list whenever the list has no
         * duplicates.
         */
        fun encode(list: List<SpeedWidget>): String = list.joinToString(",") { it.id }
    }
}
