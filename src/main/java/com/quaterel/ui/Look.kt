package com.quaterel.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.R
import com.quaterel.core.Cfg
import com.quaterel.core.Ruig

// Visual style. The look is chosen from a palette rather than a single fixed
// theme, and persisted per field (Cfg.look*).
//
// Ruig mode ([Ruig.look]) overrides the choice with one fixed set of dark-red
// tokens - see [accentDef], [bgTop], [bgBottom], [isRace] and the font
// families (forced to monospace).
object Look {

    /**
     * Defaults match ids in the lists below; changing a list id without changing its default here
     * leaves a new Choice on a fallback.
     */
    data class Choice(
        val accent: String = "ice", val background: String = "midnight",
        val cards: String = "panel", val font: String = "race",
        val corners: String = "soft", val gauge: String = "dash", val glow: Boolean = true,
        val pattern: String = "topo",
    )

    class Option(val id: String, val name: String)
    class QuickLook(val id: String, val name: String, val cards: String, val font: String,
                    val gauge: String, val pattern: String, val glow: Boolean, val corners: String,
                    val background: String? = null)

    val accents = listOf(
        AccentDef("ember", "Ember", Color(1.0f, 0.45f, 0.12f), Color(0.25f, 0.8f, 1.0f)),
        AccentDef("volt", "Volt", Color(0.98f, 0.84f, 0.1f), Color(0.55f, 0.5f, 1.0f)),
        AccentDef("ice", "Ice", Color(0.25f, 0.8f, 1.0f), Color(1.0f, 0.55f, 0.2f)),
        AccentDef("lime", "Lime", Color(0.55f, 0.95f, 0.25f), Color(0.95f, 0.45f, 0.8f)),
        AccentDef("pink", "Hot pink", Color(1.0f, 0.3f, 0.62f), Color(0.3f, 0.85f, 0.9f)),
        AccentDef("violet", "Violet", Color(0.66f, 0.47f, 1.0f), Color(1.0f, 0.8f, 0.3f)),
        AccentDef("red", "Race red", Color(1.0f, 0.27f, 0.27f), Color(0.95f, 0.95f, 0.95f)),
    )
    class AccentDef(val id: String, val name: String, val main: Color, val second: Color)

    // Fixed accent used while Ruig mode is on.
    private val ruigAccent = AccentDef("ruig", "Ruig", Color(1.0f, 0.18f, 0.18f), Color(1.0f, 0.82f, 0.2f))

    val backgrounds = listOf(
        BackgroundDef("midnight", "Midnight", Color(0.08f, 0.09f, 0.14f), Color(0.04f, 0.045f, 0.07f)),
        BackgroundDef("black", "Pure black", Color(0.03f, 0.03f, 0.03f), Color(0.0f, 0.0f, 0.0f)),
        BackgroundDef("carbon", "Carbon", Color(0.14f, 0.14f, 0.15f), Color(0.07f, 0.07f, 0.08f)),
        BackgroundDef("dust", "Dust", Color(0.17f, 0.13f, 0.1f), Color(0.08f, 0.06f, 0.05f)),
        BackgroundDef("forest", "Forest", Color(0.07f, 0.14f, 0.11f), Color(0.03f, 0.06f, 0.05f)),
    )
    class BackgroundDef(val id: String, val name: String, val top: Color, val bottom: Color)

    val cardStyles = listOf(
        Option("panel", "Panel"), Option("glass", "Glass"),
        Option("solid", "Solid"), Option("outline", "Outline"),
    )
    val fontStyles = listOf(
        Option("race", "Race"), Option("rounded", "Round"),
        Option("standard", "Clean"), Option("mono", "Mono"), Option("serif", "Serif"),
    )
    val cornerStyles = listOf(
        Option("soft", "Soft"), Option("round", "Round"), Option("sharp", "Sharp"),
    )
    val gaugeStyles = listOf(
        Option("dash", "Dash"), Option("segments", "Segments"),
        Option("classic", "Classic"), Option("thin", "Thin"),
    )
    val patternStyles = listOf(Option("topo", "Terrain"), Option("none", "Plain"))

    val quickLooks = listOf(
        QuickLook("race", "Race", "panel", "race", "dash", "topo", true, "soft"),
        QuickLook("classic", "Classic", "glass", "rounded", "classic", "none", true, "round"),
        QuickLook("stealth", "Stealth", "outline", "standard", "thin", "none", false, "sharp", "black"),
        QuickLook("arcade", "Arcade", "solid", "mono", "segments", "topo", true, "sharp"),
    )

    // Bumped on every look or size change so observers re-read.
    var version by mutableIntStateOf(0)
        /**
         * Only sizeChanged(), reload() and apply() change it.
         */
        private set

    // The phone's usable width in dp. Decides the size when sizing is left on
    // automatic; a fixed size is never auto-changed.
    var screenWidthDp = 400

    // The effective dashboard size class. Anything but a fixed size id
    // resolves from the width threshold ([autoSize]).
    fun sizeClass(): String = when (val mode = Cfg.screenSizeMode) {
        "large", "small", "standard" -> mode
        else -> autoSize()
    }

    // What the automatic sizing resolves to on this phone (chosen by width).
    fun autoSize(): String = when {
        // Boundaries: 376 and below is small, 377 to 409 is standard, 410 and up is large. The
        // default width of 400 resolves to standard.
        screenWidthDp <= 376 -> "small"
        screenWidthDp < 410 -> "standard"
        else -> "large"
    }

    // Human-readable dashboard size for the settings list; any other id is "Auto".
    fun sizeTitle(id: String): String = when (id) {
        "large" -> "Large"
        "small" -> "Small"
        "standard" -> "Medium"
        else -> "Auto"
    }

    // Multiplier for gauge/card sizes + text on the dashboard: full on large,
    // smaller on medium, smallest on small.
    fun sizeFactor(): Float = when (sizeClass()) {
        "small" -> 0.84f
        "standard" -> 0.92f
        else -> 1.00f
    }
    /**
     * Example: v = 100 gives 84 on small, 92 on standard and 100 on large.
     */
    fun s(v: Float): Float = v * sizeFactor()
    // Row spacing for the grouped gauge columns - tighter on Medium
    // size and tighter still on Small
    fun gap(): Float = when (sizeClass()) {
        "small" -> 8f
        "standard" -> 10f
        else -> 12f
    }

    // Edge + inter-card padding, steps down with size:
    // full on Large, tighter on Medium, tightest on Small.
    fun padFactor(): Float = when (sizeClass()) {
        "small" -> 0.80f
        "standard" -> 0.92f
        else -> 1.00f
    }

    /**
     * Setting screenWidthDp does not bump version by itself, so a width change only reaches
     * observers once this is called.
     */
    fun sizeChanged() { version++ }
    fun setSizeMode(mode: String) { Cfg.screenSizeMode = mode; sizeChanged() }

    private var cache: Choice? = null

    /**
     * Positional arguments, so their order must match the parameter order of Choice; reordering
     * either side silently swaps fields of the same type.
     */
    private fun load() = Choice(
        Cfg.lookAccent, Cfg.lookBackground, Cfg.lookCards,
        Cfg.lookFont, Cfg.lookCorners, Cfg.lookGauge, Cfg.lookGlow, Cfg.lookPattern,
    )

    /**
     * Cached after the first read from Cfg; only reload() clears it and only apply() replaces it,
     * so edits made straight to Cfg stay hidden until reload() runs.
     */
    val choice: Choice get() = cache ?: load().also { cache = it }

    // Re-read from the store.
    fun reload() {
        // Dropping the cache forces the next read of choice to build a fresh one from Cfg; the
        // bump makes observers ask for it.
        cache = null
        version++
    }

    fun apply(c: Choice) {
        Cfg.lookAccent = c.accent; Cfg.lookBackground = c.background
        Cfg.lookCards = c.cards; Cfg.lookFont = c.font; Cfg.lookCorners = c.corners
        Cfg.lookGauge = c.gauge; Cfg.lookGlow = c.glow; Cfg.lookPattern = c.pattern
        // Cache and store are updated together, so the next read of choice returns c without
        // re-reading Cfg.
        cache = c; version++
    }

    /**
     * An unknown accent id falls back to the first entry ("ember"), not to the Choice default
     * "ice". Ruig mode ignores the stored id entirely.
     */
    fun accentDef(c: Choice): AccentDef =
        if (Ruig.look) ruigAccent else (accents.firstOrNull { it.id == c.accent } ?: accents[0])
    fun accentColor(c: Choice): Color = accentDef(c).main
    /**
     * Unknown background ids fall back to the first entry, "midnight".
     */
    fun bgTop(c: Choice): Color =
        if (Ruig.look) Color(0.17f, 0.03f, 0.03f) else (backgrounds.firstOrNull { it.id == c.background } ?: backgrounds[0]).top
    fun bgBottom(c: Choice): Color =
        if (Ruig.look) Color(0.05f, 0.01f, 0.01f) else (backgrounds.firstOrNull { it.id == c.background } ?: backgrounds[0]).bottom
    /**
     * False in Ruig mode even when the stored font is "race", so race-only styling turns off with
     * the monospace override.
     */
    fun isRace(c: Choice): Boolean = c.font == "race" && !Ruig.look
    /**
     * Example with base 10: "round" gives 14, "sharp" gives 4, and any other id, "soft" included,
     * gives 10.
     */
    fun radius(base: Float, c: Choice): Float = when (c.corners) {
        "round" -> base * 1.4f
        "sharp" -> base * 0.4f
        else -> base
    }

    /**
     * Panel is 0.06 and glass is 0.07. An unknown id gets the same 0.07 as glass.
     */
    fun cardFill(c: Choice): Color = when (c.cards) {
        "solid" -> Color.White.copy(alpha = 0.10f)
        "outline" -> Color.White.copy(alpha = 0.03f)
        "glass", "panel" -> Color.White.copy(alpha = if (c.cards == "panel") 0.06f else 0.07f)
        else -> Color.White.copy(alpha = 0.07f)
    }

    /**
     * These getters re-check Ruig.look on every read, so toggling Ruig mode takes effect on the
     * next read even without a version bump.
     */
    val accent: Color get() = accentColor(choice)
    val accent2: Color get() = accentDef(choice).second
    val bgTop: Color get() = bgTop(choice)
    val bgBottom: Color get() = bgBottom(choice)
    val race: Boolean get() = isRace(choice)
    val glow: Boolean get() = choice.glow
    fun radius(base: Float): Float = radius(base, choice)
    fun shape(base: Float): RoundedCornerShape = RoundedCornerShape(radius(base).dp)
    // Width of list separators.
    val hairline = 0.5.dp

    // Families for the big live readouts and button captions, per the
    // "Display" font style. Numbers use their own Archivo width; captions use
    // a wider one.
    private val numHeavy by lazy { archivo(800, 75f) }  // big glance figures
    /**
     * Lazy, so each variable-font family is built once on first use and then shared.
     */
    private val numBold by lazy { archivo(700, 75f) }
    private val numMedium by lazy { archivo(600, 78f) }
    private val capsHeavy by lazy { archivo(800, 116f) } // big button captions
    private val capsBold by lazy { archivo(700, 112f) }  // small button captions

    // Local weight+width instance of the bundled variable font.
    @OptIn(ExperimentalTextApi::class)
    private fun archivo(weight: Int, width: Float) = FontFamily(
        Font(
            R.font.archivo_var, FontWeight(weight), FontStyle.Normal, variationSettings = FontVariation.Settings(
                FontVariation.weight(weight), FontVariation.width(width)
            )
        )
    )

    /**
     * Null means the caller's default family. Only "race" picks the Archivo number widths, and
     * heavy selects weight 800 over 600.
     */
    fun numFamily(c: Choice, heavy: Boolean): FontFamily? =
        if (Ruig.look) FontFamily.Monospace
        else when (c.font) { "mono" -> FontFamily.Monospace; "serif" -> FontFamily.Serif; "race" -> if (heavy) numHeavy else numMedium; else -> null }

    // Family for the big button captions, per the
    // "Display" font style - same idea as numFamily, for the action buttons.
    fun capFamily(c: Choice, heavy: Boolean): FontFamily? =
        if (Ruig.look) FontFamily.Monospace
        else when (c.font) { "mono" -> FontFamily.Monospace; "serif" -> FontFamily.Serif; "race" -> if (heavy) capsHeavy else capsBold; else -> null }

    // General + long-form text family: follows the "Display" font style so a
    // mono / serif theme carries through to labels, titles, menus and settings.
    // Other styles return null -> the default family.
    fun textFamily(c: Choice): FontFamily? =
        if (Ruig.look) FontFamily.Monospace
        else when (c.font) { "mono" -> FontFamily.Monospace; "serif" -> FontFamily.Serif; else -> null }
}
