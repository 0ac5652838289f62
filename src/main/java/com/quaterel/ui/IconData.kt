package com.quaterel.ui

// Glyph data for IconBank on a 24-unit grid. Each part is a kind letter ("f" fill, "e" even-odd
// fill, "t" thin stroke, "s" stroke), one space, then SVG path data. Names not listed draw nothing.
internal object IconData {
    private const val RING = "M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0Z"
    private const val CHECK = "M7 12.2l1.4-1.4 2.6 2.6 5.6-5.6 1.4 1.4-7 7Z"
    private const val X = "M8.5 7.1L12 10.6l3.5-3.5 1.4 1.4-3.5 3.5 3.5 3.5-1.4 1.4-3.5-3.5-3.5 3.5-1.4-1.4 3.5-3.5-3.5-3.5Z"
    private const val BANG = "M11 7h2v6h-2Z M11 15h2v2h-2Z"
    private const val PERSON = "M8 7a4 4 0 1 0 8 0a4 4 0 1 0-8 0Z M4 21c0-4.4 3.6-7 8-7s8 2.6 8 7Z"
    private const val PEOPLE = "M4 8a3 3 0 1 0 6 0a3 3 0 1 0-6 0Z M1 20c0-3.5 2.7-6 6-6s6 2.5 6 6Z M14 8a3 3 0 1 0 6 0a3 3 0 1 0-6 0Z M11 20c0-3.5 2.7-6 6-6s6 2.5 6 6Z"
    private const val GEAR = "M6 12a6 6 0 1 0 12 0a6 6 0 1 0-12 0Z M9.5 12a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0-5 0Z"
    private const val TEETH = "M12 2v3M12 19v3M2 12h3M19 12h3M4.9 4.9L7 7M17 17l2.1 2.1M4.9 19.1L7 17M17 7l2.1-2.1"
    private const val MAP = "M3 6l6-2 6 2 6-2v14l-6 2-6-2-6 2Z"
    private const val FLAG = "M5 3h2v18H5Z M7 4h11l-2.5 4 2.5 4H7Z"
    private const val TRASH = "M9 3h6v2h5v2H4V5h5Z M5.5 8h13l-1 13h-11Z"
    private const val GAUGE = "M4 17a8 8 0 1 1 16 0 M12 17l4-6"
    private const val LOCK = "M5 11h14v10H5Z"

    val all: Map<String, List<String>> = mapOf(
        "chevron.right" to listOf("s M9 5l7 7-7 7"),
        "chevron.left" to listOf("s M15 5l-7 7 7 7"),
        "chevron.down" to listOf("s M5 9l7 7 7-7"),
        "chevron.up" to listOf("s M5 15l7-7 7 7"),
        "plus" to listOf("s M12 4v16M4 12h16"),
        "minus" to listOf("s M4 12h16"),
        "xmark" to listOf("s M6 6l12 12M18 6L6 18"),
        "checkmark" to listOf("s M4 12.5l5 5L20 6.5"),
        "circle" to listOf("s $RING"),
        "circle.fill" to listOf("f $RING"),
        "circle.dashed" to listOf("t $RING"),
        "checkmark.circle.fill" to listOf("e $RING $CHECK"),
        "checkmark.seal.fill" to listOf("e $RING $CHECK"),
        "xmark.circle.fill" to listOf("e $RING $X"),
        "info.circle.fill" to listOf("e $RING M11 10h2v7h-2Z M11 7h2v2h-2Z"),
        "exclamationmark.triangle.fill" to listOf("e M12 2.5L22.5 21h-21Z M11 9h2v6h-2Z M11 16.5h2v2h-2Z"),
        "exclamationmark.shield.fill" to listOf("e M12 2l8 3v6c0 5-3.5 9-8 11-4.5-2-8-6-8-11V5Z $BANG"),
        "trash" to listOf("s M4 7h16M9 7V4h6v3M6 7l1 13h10l1-13"),
        "trash.fill" to listOf("f $TRASH"),
        "flag.fill" to listOf("f $FLAG"),
        "flag.checkered" to listOf("f $FLAG"),
        "speedometer" to listOf("s $GAUGE"),
        "stopwatch" to listOf("s M12 21a8 8 0 1 0 0-16a8 8 0 1 0 0 16Z M12 13V9M10 2.5h4"),
        "stopwatch.fill" to listOf("e M12 21a8 8 0 1 0 0-16a8 8 0 1 0 0 16Z M11 8h2v6h-2Z", "s M10 2.5h4"),
        "clock" to listOf("s $RING M12 7v5l3 2"),
        "clock.arrow.circlepath" to listOf("s M4 12a8 8 0 1 0 2.3-5.7M4 4v4h4M12 8v4l3 2"),
        "arrow.counterclockwise" to listOf("s M4 12a8 8 0 1 0 2.3-5.7M4 4v4h4"),
        "arrow.clockwise" to listOf("s M20 12a8 8 0 1 1-2.3-5.7M20 4v4h-4"),
        "arrow.up" to listOf("s M12 20V4M5 11l7-7 7 7"),
        "arrow.down" to listOf("s M12 4v16M5 13l7 7 7-7"),
        "arrow.up.right" to listOf("s M7 17L17 7M9 7h8v8"),
        "map" to listOf("s $MAP M9 4v14M15 6v14"),
        "map.fill" to listOf("f $MAP"),
        "mappin.and.ellipse" to listOf("e M12 2a6 6 0 0 1 6 6c0 4.5-6 11-6 11S6 12.5 6 8a6 6 0 0 1 6-6Z M10 8a2 2 0 1 0 4 0a2 2 0 1 0-4 0Z", "t M5 20.5c0-1 3-2 7-2s7 1 7 2-3 2-7 2-7-1-7-2Z"),
        "location.fill" to listOf("f M21 3L3 10.5l7.5 3 3 7.5Z"),
        "person" to listOf("s $PERSON"),
        "person.fill" to listOf("f $PERSON"),
        "person.2" to listOf("s $PEOPLE"),
        "person.2.fill" to listOf("f $PEOPLE"),
        "person.3.fill" to listOf("f $PEOPLE"),
        "gearshape" to listOf("s $GEAR $TEETH"),
        "gearshape.fill" to listOf("e $GEAR", "s $TEETH"),
        "bolt.fill" to listOf("f M13 2L4 14h7l-1 8 9-12h-7Z"),
        "drop.fill" to listOf("f M12 2.5S5 10.5 5 15a7 7 0 0 0 14 0c0-4.5-7-12.5-7-12.5Z"),
        "flame.fill" to listOf("f M12 2c1 4 5 6 5 11a5 5 0 0 1-10 0c0-2.5 1.5-4 2.5-5 0 2 1 3 2 3 0-3-1-6 .5-9Z"),
        "heart.fill" to listOf("f M12 21S3 15 3 8.5A4.5 4.5 0 0 1 12 6a4.5 4.5 0 0 1 9 2.5C21 15 12 21 12 21Z"),
        "star.fill" to listOf("f M12 2.5l2.9 6 6.6.8-4.9 4.5 1.3 6.5L12 17l-5.9 3.3 1.3-6.5-4.9-4.5 6.6-.8Z"),
        "bell.fill" to listOf("f M12 3a6 6 0 0 0-6 6v4l-2 3v1h16v-1l-2-3V9a6 6 0 0 0-6-6Z M10 19a2 2 0 0 0 4 0Z"),
        "lock.fill" to listOf("f $LOCK", "s M8 11V8a4 4 0 0 1 8 0v3"),
        "lock.open.fill" to listOf("f $LOCK", "s M8 11V8a4 4 0 0 1 7.7-1.5"),
        "square.and.arrow.up" to listOf("s M12 3v12M8 7l4-4 4 4M7 10H5v11h14V10h-2"),
        "paperplane.fill" to listOf("f M2 11L22 3l-6 18-4-7Z"),
        "play.fill" to listOf("f M7 4v16l13-8Z"),
        "pause.fill" to listOf("f M6 4h4v16H6Z M14 4h4v16h-4Z"),
        "road.lanes" to listOf("s M7 3L4 21M17 3l3 18M12 3v3M12 10v4M12 18v3"),
        "fuelpump.fill" to listOf("e M4 3h9v18H4Z M6 5h5v4H6Z", "s M13 9h2l2 2v7a1.5 1.5 0 0 0 3 0V8l-3-3"),
        "speaker.wave.2.fill" to listOf("f M3 9h4l5-4v14l-5-4H3Z", "s M15.5 9a4 4 0 0 1 0 6M18 6.5a7.5 7.5 0 0 1 0 11"),
        "trophy.fill" to listOf("f M7 3h10v5a5 5 0 0 1-10 0Z M11 13h2v4h-2Z M8 19h8v2H8Z", "s M7 5H4v1a3 3 0 0 0 3 3M17 5h3v1a3 3 0 0 1-3 3"),
    )
}
