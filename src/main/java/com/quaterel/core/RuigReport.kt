/*
 * Grades a ride by starting from 100 and subtracting penalties for strikes, erratic laps and short
 * duration, recording a reason line for each check. The result becomes a letter grade with a
 * matching comment, and tone sorts the grades into four levels.
 */
package com.quaterel.core

class RuigReport(val grade: String, val score: Int, val reasons: List<String>, val comment: String) {
    /**
     * A and B share tone 0, and E and F both fall to 3.
     */
    val tone: Int get() = when (grade) { "A", "B" -> 0; "C" -> 1; "D" -> 2; else -> 3 }

    companion object {
        fun make(strikes: Int, seconds: Double, laps: List<Double>): RuigReport {
            var score = 100
            val reasons = mutableListOf<String>()
            if (strikes > 0) {
                // The strike penalty is capped at 60, so 2 strikes cost 40 but 4 strikes cost 60,
                // not 80.
                val penalty = minOf(60, strikes * 20)
                score -= penalty
                reasons.add("Told off $strikes time${if (strikes == 1) "" else "s"} (-$penalty)")
            } else {
                reasons.add("Not told off once")
            }

            val consistency = consistencyScore(cleanLaps(laps))
            // A null consistency skips the lap check entirely and adds no reason.
            if (consistency != null) {
                when {
                    // Scores from 70 to 89 change nothing and add no reason.
                    consistency < 70 -> { score -= 10; reasons.add("Laps all over the place (-10)") }
                    consistency >= 90 -> reasons.add("Very consistent laps")
                }
            }

            if (seconds < 300) {
                score -= 15
                reasons.add("Under 5 minutes. Ruig says that's not a ride (-15)")
            }

            score = maxOf(0, score)
            val grade: String
            val comment: String
            // For example, 1 strike on a 200-second ride gives 100 - 20 - 15 = 65, which is a C.
            when {
                score >= 90 -> { grade = "A"; comment = "Ruig is almost pleased. Do not let it go to your head." }
                score >= 80 -> { grade = "B"; comment = "Ruig has seen worse. He is still watching." }
                score >= 65 -> { grade = "C"; comment = "Ruig says: adequate." }
                score >= 50 -> { grade = "D"; comment = "Ruig sighs. Detention is being prepared." }
                score >= 35 -> { grade = "E"; comment = "Ruig is disappointed. Very disappointed." }
                else -> { grade = "F"; comment = "Ruig has filed your detention paperwork." }
            }
            return RuigReport(grade, score, reasons, comment)
        }
    }
}
