/*
 * Turns named icon entries from IconData into lists of Compose paths, and maps emoji strings to
 * icon names. parts parses an entry on its first request and stores the result in cache. Later
 * calls for the same name return the same IconPart objects, Path instances included. has only
 * checks IconData, so it can be true before anything is parsed.
 */
package com.quaterel.ui

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.vector.PathParser

// Icon glyphs from IconData, parsed into Compose paths and cached by name.
object IconBank {
    /**
     * Holds parsed results by icon name. Names absent from IconData are never stored, so each
     * lookup for them goes back to IconData and returns null again.
     */
    private val cache = HashMap<String, List<IconPart>>()
    fun has(name: String): Boolean = IconData.all.containsKey(name)

    // Each entry is a kind letter, one separator character, then SVG path data.
    // "f" fills, "e" fills even-odd, "t" strokes thin, anything else strokes.
    internal fun parts(name: String): List<IconPart>? {
        // A hit returns the shared list, so a caller that changes a Path's fill type or geometry
        // changes it for every later caller.
        cache[name]?.let { return it }
        val entry = IconData.all[name] ?: return null
        // Each string in the entry becomes one IconPart, kept in entry order, which is the order
        // callers draw them in. An empty entry yields an empty list that is cached like any other.
        val list = entry.map { s ->
            val kind = s.substring(0, 1)
            // Index 1 is the separator and is skipped unread; a string shorter than two characters
            // makes substring throw.
            val d = s.substring(2)
            val p = PathParser().parsePathString(d).toPath()
            // Only "e" sets even-odd; "f" keeps the path's default fill rule, so overlapping
            // subpaths can fill differently under the two kinds.
            if (kind == "e") p.fillType = PathFillType.EvenOdd
            // Fill parts still carry a stroke width of 2f, which a drawer that fills can ignore.
            // For example, a "t" entry gives a stroked part of width 1.5, and an "f" entry gives
            // fill = true with stroke 2f.
            IconPart(p, fill = kind == "f" || kind == "e", stroke = if (kind == "t") 1.5f else 2f)
        }
        cache[name] = list
        return list
    }

    // Maps an emoji to the name of a matching icon.
    private val emojiIcons: Map<String, String> = mapOf(
        "⏱" to "stopwatch", "⌛" to "hourglass", "⏲" to "speedometer", "⏳" to "hourglass",
        "🏁" to "flag.checkered", "🚩" to "flag.fill", "⚑" to "flag.fill",
        "↗" to "arrow.up.right", "↑" to "arrow.up", "↓" to "arrow.down",
        "↔" to "arrow.left.arrow.right", "⬅" to "chevron.left", "➡" to "chevron.right",
        "↺" to "arrow.counterclockwise", "↩️" to "arrow.counterclockwise",
        "🎯" to "target", "🏍️" to "motorcycle", "🏍" to "motorcycle", "🏎" to "speedometer",
        "🏆" to "trophy.fill", "🥇" to "trophy.fill", "🏅" to "trophy.fill",
        "⭐" to "star.fill", "★" to "star.fill", "☆" to "star",
        "👥" to "person.3.fill", "🤝" to "person.2.fill", "👤" to "person.fill",
        "📍" to "mappin.and.ellipse", "🗺" to "map.fill", "🗺️" to "map.fill",
        "🧭" to "location.north.line", "⛽" to "fuelpump.fill",
        "💬" to "bubble.left.and.bubble.right.fill", "⚡" to "bolt.fill",
        "💡" to "sparkles", "✨" to "sparkles", "🎉" to "sparkles",
        "＋" to "plus", "➕" to "plus", "−" to "minus", "－" to "minus",
        "🛑" to "xmark.circle.fill", "✕" to "xmark", "✖" to "xmark",
        "🔊" to "speaker.wave.2.fill", "ℹ️" to "info.circle.fill",
        "🔋" to "battery.100.bolt", "🗑" to "trash.fill",
        "🛣" to "road.lanes", "🔧" to "wrench.and.screwdriver.fill",
        "⚠️" to "exclamationmark.triangle.fill", "⚠" to "exclamationmark.triangle.fill",
        "🆘" to "exclamationmark.shield.fill", "🚨" to "exclamationmark.triangle.fill",
        "🎨" to "paintpalette.fill", "🌡" to "thermometer",
        "▦" to "rectangle.grid.2x2.fill", "✓" to "checkmark",
        "✅" to "checkmark.circle.fill", "📏" to "ruler.fill",
        "📋" to "list.bullet.clipboard.fill",
        "⚙️" to "gearshape.fill", "📜" to "doc.text.fill", "👀" to "scope",
        "🧘" to "figure.mind.and.body", "😴" to "moon.fill", "🔢" to "number.circle.fill",
        "🥾" to "figure.hiking", "📈" to "chart.xyaxis.line", "🔒" to "lock.fill",
        "📖" to "book", "⌨" to "keyboard",
        "⛰" to "mountain.2.fill", "🌑" to "moon.fill",
        "🕹" to "gamecontroller.fill", "🧤" to "hand.raised.fill", "✂" to "scissors",
        "▶" to "play.fill", "🚚" to "tray.and.arrow.up", "📳" to "bell.fill",
        "🔕" to "bell.fill", "🔍" to "magnifyingglass", "⌖" to "scope",
        "⤢" to "arrow.up.left.and.arrow.down.right", "♥" to "heart.fill",
        "💥" to "bolt.fill", "🪂" to "arrow.up.right", "🤫" to "sparkles",
        "👻" to "sparkles", "📐" to "ruler",
        "▭" to "rectangle.fill", "▮" to "rectangle.fill", "◌" to "circle.dashed",
        "○" to "circle", "👋" to "person.wave.2.fill", "🐢" to "exclamationmark.triangle.fill",
        "🟢" to "circle.fill", "🎛" to "slider.horizontal.3", "🎚" to "slider.horizontal.3",
        "🔮" to "wand.and.stars", "🧭" to "safari", "🔔" to "bell.fill",
        "▣" to "square.on.square", "◫" to "square.2.layers.3d", "■" to "square.fill",
        "□" to "square", "▢" to "square", "⬭" to "rectangle.fill",
        "◼" to "square.fill", "▬" to "rectangle.fill",
        "⏲" to "gauge.with.dots.needle.67percent", "🌑" to "moon.fill",
        "🆘" to "exclamationmark.shield.fill",
        "📅" to "calendar.badge.clock", "⏰" to "clock",
        "🛣️" to "road.lanes", "⏱️" to "stopwatch",
        "☑" to "checkmark.circle.fill", "☐" to "circle",
        "🔄" to "arrow.clockwise", "☁️" to "cloud.fill",
        "🌤" to "cloud.sun.fill", "💾" to "square.and.arrow.down",
        "📱" to "iphone", "🎓" to "graduationcap.fill",
        "💰" to "dollarsign.circle.fill", "💵" to "dollarsign.circle.fill",
        "🌧" to "cloud.bolt.rain.fill", "🔥" to "flame.fill", "💧" to "drop.fill",
        "🧯" to "flame.fill", "❤️" to "heart.fill", "🩺" to "cross.case.fill")

    /**
     * Trims surrounding whitespace before lookup, so " ⭐ " finds star.fill. Where mapOf got the
     * same key twice the later pair wins, so "🧭" gives safari. Unmapped strings return null.
     */
    fun forEmoji(s: String): String? = emojiIcons[s.trim()]
}
