/*
 * Turns a year summary into one shareable card bitmap. It first builds the fact strings from the
 * summary and wraps them to the content width, so the card height is known before the bitmap is
 * allocated. It then draws top to bottom: the gradient surface and border, the title, the ride
 * count, two stat rows, a twelve-bar monthly chart, the wrapped facts and a brand line. A single
 * running y, in pixels already multiplied by scale, moves down after each block, so the drawing
 * order fixes the layout, and the height formula has to match those steps.
 */
package com.quaterel.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.quaterel.core.Units
import com.quaterel.core.YearSummary
import java.text.DateFormatSymbols
import kotlin.math.abs

object YearCard {
    /** Shareable year-in-review card: gradient card + headline stats + monthly chart. */
    fun render(sum: YearSummary, footer: String?, accent: Int, scale: Float = 3f): Bitmap {
        val monthsFull = DateFormatSymbols.getInstance().months
        val monthsShort = DateFormatSymbols.getInstance().shortMonths

        // Each fact is added only when its condition holds, so the list can be empty. The footer
        // is appended last, as given.
        val facts = mutableListOf<String>()
        sum.busiestMonth?.let { facts += "Busiest month: ${monthsFull[it]} (${sum.ridesByMonth[it]})" }
        sum.tracks.firstOrNull()?.let { facts += "Favourite track: ${it.name}" }
        if (sum.bestDayStreak >= 2) facts += "Longest run: ${sum.bestDayStreak} days in a row"
        if (sum.prevDistanceM > 0) {
            val d = sum.distanceM - sum.prevDistanceM
            // The sign comes from the raw difference and the magnitude from abs, so 12000 m
            // against a previous 15000 m gives "-" plus longDist(3000).
            facts += (if (d >= 0) "+" else "-") + Units.longDist(abs(d)) + " on last year"
        }
        if (footer != null) facts += footer

        // W is an unscaled logical width, while pad and cw are already in pixels. cw equals W
        // minus two 20-unit pads, so content runs from pad to W*scale - pad.
        val W = 340f; val pad = 20f * scale; val cw = 300f * scale
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = 0xD9FFFFFF.toInt()
        paint.textSize = 13f * scale
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER

        // Pre-wrap the fact lines to know the card height.
        val wrapped = mutableListOf<String>()
        // The measuring paint has the same size, weight and zero letter spacing as the paint that
        // later draws the facts. If either one changes, lines could be wrapped at one width and
        // drawn at another.
        for (line in facts) wrapped += wrap(line, paint, cw)

        val chart = 62f * scale
        // The y steps add up to 323 logical units plus 18 per wrapped line, leaving a 26-unit
        // bottom margin. With two wrapped lines the height is 385 units, or 1155 px at scale 3, on
        // a 1020 px width.
        val hLogical = wrapped.size * 18f + 301f + 14f + 14f + 20f

        val bmp = Bitmap.createBitmap((W * scale).toInt(), (hLogical * scale).toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val paintRect = Paint(Paint.ANTI_ALIAS_FLAG)

        // Card surface.
        val bg = RectF(0f, 0f, W * scale, hLogical * scale)
        paintRect.shader = LinearGradient(0f, 0f, 0f, hLogical * scale,
            0xFF1F2133.toInt(), 0xFF0D0E17.toInt(), Shader.TileMode.CLAMP)
        c.drawRoundRect(bg, 28f * scale, 28f * scale, paintRect)
        // Accent border.
        paintRect.shader = null
        paintRect.style = Paint.Style.STROKE
        paintRect.strokeWidth = 2f * scale
        // This keeps the accent's RGB and forces alpha to 0x99, whatever alpha the accent carried.
        paintRect.color = (0x99000000.toInt()) or (accent and 0xFFFFFF)
        c.drawRoundRect(RectF(1f * scale, 1f * scale, W * scale - 1f * scale, hLogical * scale - 1f * scale),
            28f * scale, 28f * scale, paintRect)
        paintRect.style = Paint.Style.FILL

        fun cx() = W * scale / 2f
        var y = pad

        // Title
        paint.color = accent
        paint.textSize = 13f * scale
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER
        paint.letterSpacing = 0.15f
        y += 13f * scale
        c.drawText("MY ${sum.year} ON THE DIRT", cx(), y, paint)

        // Hero rides
        paint.color = 0xFFFFFFFF.toInt()
        paint.textSize = 34f * scale
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.letterSpacing = 0f
        y += 40f * scale
        c.drawText("${sum.rides} ride${if (sum.rides == 1) "" else "s"}", cx(), y, paint)

        // Row of three value/label cells
        fun statRow(items: List<Pair<String, String>>) {
            val w = cw / 3f
            val valP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt(); textSize = 20f * scale
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER
            }
            val lblP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x99FFFFFF.toInt(); textSize = 9f * scale
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER
                letterSpacing = 0.08f
            }
            items.forEachIndexed { i, (v, l) ->
                val x = pad + i * w + w / 2f
                // autoshrink value text
                valP.textSize = 20f * scale
                // The size drops one pixel at a time until the value fits its cell minus a 6*scale
                // margin. Labels keep their fixed size.
                while (valP.measureText(v) > w - 6f * scale) valP.textSize -= 1f
                c.drawText(v, x, y + 20f * scale, valP)
                c.drawText(l, x, y + 36f * scale, lblP)
            }
            // statRow moves the shared y down by its own 46-unit height: value baseline at +20 and
            // label baseline at +36.
            y += 46f * scale
        }
        y += 14f * scale
        statRow(listOf(
            Units.longDist(sum.distanceM) to "DISTANCE",
            java.lang.String.format("%.1f", sum.seconds / 3600) to "HOURS",
            sum.laps.toString() to "LAPS",
        ))
        y += 14f * scale
        val topValue = Units.speedNumber(sum.topKmh).toString()
        val topUnit = Units.speedUnit().uppercase()
        statRow(listOf(
            sum.jumps.toString() to "JUMPS",
            topValue to "TOP $topUnit",
            sum.rideDays.toString() to "RIDE DAYS",
        ))
        y += 14f * scale

        // divider
        val divP = Paint().apply { color = 0x26FFFFFF; strokeWidth = scale }
        c.drawLine(pad, y, W * scale - pad, y, divP)
        y += 15f * scale

        // Monthly bars with single-letter labels.
        val max = maxOf(sum.ridesByMonth.maxOrNull() ?: 1, 1)
        val barW = cw / 12f
        val paintBar = Paint(Paint.ANTI_ALIAS_FLAG)
        val paintMonth = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x99FFFFFF.toInt(); textSize = 8f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        // chartTop is the bars' common baseline. The 12 units below it hold the month letters,
        // drawn at chartTop + 11.
        val chartTop = y + chart - 12f * scale
        for (m in 0 until 12) {
            // The busiest count maps to 44 units and others scale linearly, with a 3-unit floor.
            // For example, with max 10 a month with 5 rides is 22*scale tall, and a month with 0
            // rides is 3*scale.
            val h = maxOf(3f, sum.ridesByMonth[m] * 44f / max) * scale
            paintBar.color = if (m == sum.busiestMonth) accent else (0x66000000.toInt()) or (accent and 0xFFFFFF)
            val left = pad + m * barW + 2f * scale
            val ry = chartTop - h
            c.drawRoundRect(RectF(left, ry, left + barW - 4f * scale, chartTop), 3f * scale, 3f * scale, paintBar)
            // The first letter of the locale's short month name is used, so neighbouring months
            // can share a letter.
            val label = monthsShort[m].take(1).uppercase()
            c.drawText(label, pad + m * barW + barW / 2f, chartTop + 11f * scale, paintMonth)
        }
        y += chart + 14f * scale

        // Fact lines
        paint.color = 0xD9FFFFFF.toInt()
        paint.textSize = 13f * scale
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER
        paint.letterSpacing = 0f
        // Each line moves 13 units to its baseline and then 5 more, giving the 18 per line used in
        // the height formula.
        for (line in wrapped) {
            y += 13f * scale
            c.drawText(line, cx(), y, paint)
            y += 5f * scale
        }

        // Brand
        y += 14f * scale + 11f * scale
        val brand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x99FFFFFF.toInt(); textSize = 11f * scale
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER
            letterSpacing = 0.25f
        }
        c.drawText("QUATEREL", cx(), y, brand)

        return bmp
    }

    /**
     * This is a greedy word wrap on single spaces. A word wider than maxW still gets its own
     * unbroken line, and empty text returns an empty list.
     */
    private fun wrap(text: String, p: Paint, maxW: Float): List<String> {
        val out = mutableListOf<String>()
        var line = ""
        for (word in text.split(" ")) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // The non-empty check means the first word of each line is always accepted, even when
            // it alone is too wide.
            if (p.measureText(candidate) > maxW && line.isNotEmpty()) {
                out += line; line = word
            } else line = candidate
        }
        if (line.isNotEmpty()) out += line
        return out
    }
}
