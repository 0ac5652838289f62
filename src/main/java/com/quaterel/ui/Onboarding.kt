package com.quaterel.ui

// Step indices into setupSteps
private const val S_EXTRAS = 8
/**
 * These are sorted by name, not by value. Each index from 0 to 10 is used exactly once, and
 * S_SUMMARY (10) must stay the last index of setupSteps.
 */
private const val S_LOOK = 3
private const val S_PERMISSIONS = 9
private const val S_RIDING = 5
private const val S_SAFETY = 7
private const val S_SCREEN = 6
private const val S_STYLE = 2
private const val S_SUMMARY = 10
private const val S_UNITS = 4
private const val S_WELCOME = 0
private const val S_YOU = 1

/**
 * Six-digit RGB hex strings, with no leading '#' and no alpha channel.
 */
private val riderColorChoices = listOf(
    "FF6A00", "22D3EE", "34D399", "A78BFA", "F472B6", "FACC15", "F87171", "60A5FA",
)

/**
 * Each entry's first string is a short id, and the three ids differ from one another.
 */
private val styleOptions = listOf(
    StyleOption(
        "cruise",
        "leaf.fill",
        Sys.green,
        "Just cruising",
        "Relaxed riding. Laps spoken, ghost on, battery saver ready.",
        null,
    ),
    StyleOption(
        "race",
        "flag.checkered.2.crossed",
        Sys.orange,
        "Chasing lap times",
        "Shift light, spoken top speed, pace against your target, jump detection.",
        null,
    ),
    StyleOption(
        "solo",
        "person.fill.viewfinder",
        Sys.red,
        "Riding alone",
        "Crash detection on, plus low-speed falls, crash photo prompt and a long siren.",
        null,
    ),
)

/**
 * Order matters: each S_ constant is an index into this list. Adding, removing or moving a step
 * means renumbering them. The eleven entries cover indices 0 through 10, welcome first and summary
 * last.
 */
private val setupSteps = listOf(
    SetupStep(
        "Let's get set up",
        "About two minutes, and you can change everything later.",
        "flag.checkered",
    ),
    SetupStep(
        "About you",
        "How you show up to friends and on your profile card.",
        "person.crop.circle.fill",
    ),
    SetupStep(
        "How do you ride?",
        "Pick a starting point. We'll tune the details next.",
        "bolt.fill",
    ),
    SetupStep(
        "Pick your look",
        "Colours, gauge style and background. This is the fun bit.",
        "paintpalette.fill",
    ),
    SetupStep(
        "Units",
        "Use what you're used to. Saved rides stay accurate either way.",
        "ruler.fill",
    ),
    SetupStep(
        "Laps and gauge",
        "The most common settings for laps and the gauge.",
        "speedometer",
    ),
    SetupStep(
        "Your speed screen",
        "Choose the boxes under the gauge. You can move and resize them later.",
        "rectangle.grid.2x2.fill",
    ),
    SetupStep(
        "Safety",
        "If you crash, QuateRel can call for help. Worth doing properly.",
        "exclamationmark.shield.fill",
    ),
    SetupStep(
        "Extras",
        "The less common stuff. Switch on what sounds useful.",
        "sparkles",
    ),
    SetupStep(
        "Permissions",
        "Do it now and there are no pop-ups mid-ride.",
        "checkmark.shield.fill",
    ),
    SetupStep(
        "All set",
        "Here's what you picked. Tap a row to change it.",
        "checkmark.seal.fill",
    ),
)
