package com.quaterel.core

// Optional health info a rescuer may want first. Everything lives on-device;
// sharing it in the text is a separate choice. All fields default empty: a
// fresh install has nothing set.
object EmergencyInfo {

    /**
     * These keys name the stored values. Renaming a key orphans what was already saved.
     */
    var blood: String by StringPref("emBlood", "")

    var allergies: String by StringPref("emAllergies", "")

    var conditions: String by StringPref("emConditions", "")

    var meds: String by StringPref("emMeds", "")

    var notes: String by StringPref("emNotes", "")

    var organDonor: String by StringPref("emOrganDonor", "")

    /** Include the medical line in the text. On by default. */
    var inText: Boolean by BoolPref("emInText", true)

    /** Show the info on screen. */
    var onScreen: Boolean by BoolPref("emOnScreen", true)

    /**
     * List order is the dropdown order after the "Not set" entry.
     */
    val bloodTypes = listOf("O+", "O-", "A+", "A-", "B+", "B-", "AB+", "AB-")

    /** Empty value plus the standard types; the editor renders this as dropdown items. */
    val bloodOptions: List<Pair<String, String>>
        get() = listOf("" to "Not set") + bloodTypes.map { it to it }

    /** The trimmed fields a rescuer should see, labeled. Empty when none are set. */
    val details: List<Pair<String, String>>
        get() = listOf(
            "Blood type" to blood.trim(),
            "Allergies" to allergies.trim(),
            "Conditions" to conditions.trim(),
            "Medication" to meds.trim(),
            "Notes" to notes.trim(),
            "Organ donor" to organDonor.trim()
        ).filter { it.second.isNotEmpty() }.map { it.first to oneLine(it.second) }

    /** True when at least one field is set. */
    fun isSet(): Boolean = details.isNotEmpty()

    /** The single text sentence, or null when sharing is off or nothing is set. */
    fun textLine(): String? {
        if (!inText || !isSet()) return null
        // Example: "Medical info: Blood type: O+. Allergies: penicillin."
        val body = details.joinToString(". ") { "${it.first}: ${it.second}" }
        return "Medical info: $body."
    }

    /** Erase everything: all text fields go to empty. The two toggles are kept. */
    fun clear() {
        // inText and onScreen are left as they are.
        blood = ""
        allergies = ""
        conditions = ""
        meds = ""
        notes = ""
        organDonor = ""
    }

    // Collapse a multi-line field into one line so the plain-text messages
    // never carry raw newlines.
    private fun oneLine(s: String): String {
        // Splitting on both \n and \r leaves empty pieces for CRLF; the filter drops them.
        // "a\r\nb" becomes "a, b".
        val parts = s.split("\n", "\r")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        var joined = parts.joinToString(", ")
        // Trailing periods are removed so the ". " separator and the final "." in textLine never
        // double up.
        while (joined.endsWith(".")) joined = joined.dropLast(1)
        return joined
    }
}
