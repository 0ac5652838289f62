package com.quaterel.core

/**
 * The rider's current suspension and tire-pressure setup. Empty fields are stored as absent.
 */
data class SetupInfo(
    val frontPsi: Double? = null,
    val rearPsi: Double? = null,
    val forkComp: Int? = null,
    val forkReb: Int? = null,
    val shockComp: Int? = null,
    val shockReb: Int? = null,
    val trackCondition: String = "",
    val notes: String = "",
) {
    /**
     * Data-class equality against all defaults, so a whitespace-only track condition or note still
     * counts as set.
     */
    val isEmpty: Boolean get() = this == SetupInfo()

    /**
     * Empty strings become null so they are stored as absent; fromJson turns them back into "".
     */
    fun toJson(): Map<String, Any?> = jsonOf(
        "fp" to frontPsi, "rp" to rearPsi,
        "fc" to forkComp, "fr" to forkReb,
        "sc" to shockComp, "sr" to shockReb,
        "tc" to trackCondition.takeIf { it.isNotEmpty() },
        "n" to notes.takeIf { it.isNotEmpty() },
    )

    companion object {
        fun fromJson(m: Map<String, Any?>): SetupInfo =
            SetupInfo(m.dbl("fp"), m.dbl("rp"), m.int("fc"), m.int("fr"),
                m.int("sc"), m.int("sr"), m.str("tc").orEmpty(), m.str("n").orEmpty())

        /** Whole pressures without decimals, others with one. */
        private fun psi(v: Double) = if (v == kotlin.math.floor(v)) v.toInt().toString() else "%.1f".format(v)

        /** One-line recap, e.g. "F 14 psi · R 15 psi · Fork C8 R10 · Shock C8 R10 · Dry". "No setup saved" if nothing set. */
        fun summary(s: SetupInfo?): String {
            if (s == null) return "No setup saved"
            val parts = mutableListOf<String>()
            s.frontPsi?.let { parts += "F ${psi(it)} psi" }
            s.rearPsi?.let { parts += "R ${psi(it)} psi" }
            // Either value alone shows the group, e.g. only rebound 10 gives "Fork R10".
            if (s.forkComp != null || s.forkReb != null) parts += "Fork " + listOfNotNull(s.forkComp?.let { "C$it" }, s.forkReb?.let { "R$it" }).joinToString(" ")
            if (s.shockComp != null || s.shockReb != null) parts += "Shock " + listOfNotNull(s.shockComp?.let { "C$it" }, s.shockReb?.let { "R$it" }).joinToString(" ")
            if (s.trackCondition.isNotEmpty()) parts += s.trackCondition
            // Notes never appear here, so a setup holding only notes still reads "No setup saved".
            return if (parts.isEmpty()) "No setup saved" else parts.joinToString(" · ")
        }

        /** The rider's current setup (persisted). Empty if none saved; saving an empty SetupInfo clears it. */
        var current: SetupInfo
            get() = (Db.store.getString("currentSetup")
                ?.let { Json.parseOrNull(it) } as? Map<String, Any?>)?.let { fromJson(it) } ?: SetupInfo()
            set(v) {
                // An empty setup is written as null, not JSON; stored text that is not a JSON
                // object reads back as empty.
                Db.store.putString("currentSetup", if (v.isEmpty) null else Json.write(v.toJson()))
            }
    }
}
