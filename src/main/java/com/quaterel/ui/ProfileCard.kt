/*
 * Draws a fixed-layout rider stat card into a new ARGB bitmap and returns it. The card is laid out
 * in 340 by 300 units, and every size is multiplied by the scale `s`. A single running `y` carries
 * the layout down the card: the header, then the level row, then a divider, then two rows of four
 * stat cells. The nested `cells` helper shares that `y` and advances it after each row.
 */
package com.quaterel.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import com.quaterel.core.RideTotals
import com.quaterel.core.Units
import com.quaterel.core.levelTitle

/**
 * Rider stat card, rendered to a [Bitmap] via [render].
 */
object ProfileCard {
    fun render(
        name: String,
        bike: String,
        colorHex: String,
        level: Int,
        xp: Int,
        t: RideTotals,
        badges: Int,
        s: Float = 3f // render scale
    ): Bitmap {
        // At the default s = 3 the bitmap is 1020 by 900 pixels, because the width and height are
        // truncated to Int.
        val w = 340 * s
        val h = 300 * s
        val accent = hexColor(colorHex).toArgb()
        val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, h, 0xFF1F2133.toInt(), 0xFF0D0E17.toInt(), Shader.TileMode.CLAMP)
        }
        c.drawRoundRect(RectF(0f, 0f, w, h), 28 * s, 28 * s, bg)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * s
            // Keeps the accent's RGB bits and replaces its alpha with 0x99, about 60% opacity;
            // `and`/`or`/`shl` are infix and evaluate left to right, giving (accent and 0xFFFFFF)
            // or 0x99000000.
            color = accent and 0xFFFFFF or (0x99 shl 24)
        }
        // The outline is inset by 1·s because a stroke is centered on its path; this keeps the 2·s
        // line inside the bitmap.
        c.drawRoundRect(RectF(1f * s, 1f * s, w - 1f * s, h - 1f * s), 28 * s, 28 * s, stroke)

        // At this point `y` is 20·s and also serves as the left margin, so the block sits at (20s,
        // 20s).
        var y = 20f * s
        val block = 58f * s
        c.drawRoundRect(RectF(y, y, y + block, y + block), 16 * s, 16 * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent })
        // checker motif
        val ck = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        // The 4×4 grid of 6·s cells spans 24·s and starts 17·s into the 58·s block, leaving 17·s
        // on each side so it is centered.
        val cs = 6f * s; val ox = y + 17f * s; val oy = y + 17f * s
        // Only cells with an even row+column sum are drawn, which gives 8 black squares in a
        // checkerboard.
        for (r in 0 until 4) for (co in 0 until 4) if ((r + co) % 2 == 0)
            c.drawRect(ox + co * cs, oy + r * cs, ox + (co + 1) * cs, oy + (r + 1) * cs, ck)

        val nameP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 26f * s; typeface = bold }
        // x = y + 72·s = 92·s, 14·s right of the block's edge at 78·s; this offset relies on `y`
        // still being 20·s.
        c.drawText(name.ifEmpty { "QuateRel rider" }, y + 72f * s, y + 28f * s, nameP)
        val bikeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99FFFFFF.toInt(); textSize = 14f * s; typeface = bold }
        c.drawText(bike.ifEmpty { "Dirt bike rider" }, y + 72f * s, y + 50f * s, bikeP)
        // 20 + 58 + 14 + 20 moves `y` to 112·s, the baseline of the level row.
        y += block + 14f * s + 20f * s

        val lvP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; textSize = 20f * s; typeface = bold }
        c.drawText("LEVEL $level", 20f * s, y, lvP)
        val titleP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 16f * s; typeface = bold }
        // The title starts 8·s after the measured width of the "LEVEL n" text, so it follows the
        // level text at whatever length the number has.
        c.drawText(levelTitle(level), 20f * s + lvP.measureText("LEVEL $level") + 8f * s, y, titleP)
        val xpP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99FFFFFF.toInt(); textSize = 14f * s; typeface = bold; textAlign = Paint.Align.RIGHT }
        // With right alignment, x is the text's right edge, 20·s from the card edge.
        c.drawText("$xp XP", w - 20f * s, y, xpP)
        y += 14f * s

        c.drawLine(20f * s, y, w - 20f * s, y, Paint().apply { color = 0x26FFFFFF; strokeWidth = 1f * s })
        y += 14f * s

        // Each call lays out one row of equal columns across the 300·s inner width (75·s each for
        // four items) and then moves `y` down 46·s for the next row.
        fun cells(items: List<Pair<String, String>>) {
            val colW = (w - 40f * s) / items.size
            val top = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 20f * s; typeface = bold; textAlign = Paint.Align.CENTER }
            val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99FFFFFF.toInt(); textSize = 9f * s; typeface = bold; textAlign = Paint.Align.CENTER; letterSpacing = 0.08f }
            for (i in items.indices) {
                val cx = 20f * s + colW * i + colW / 2
                // `top` is shared by all cells, so its size is reset before each item; otherwise
                // one item's shrink would carry over to the next.
                top.textSize = 20f * s
                // Shrinks the value text 1 px at a time until it fits the column minus 4·s,
                // stopping at 8·s even if it still overflows.
                while (top.measureText(items[i].first) > colW - 4f * s && top.textSize > 8f * s) top.textSize -= 1f
                c.drawText(items[i].first, cx, y + 20f * s, top)
                c.drawText(items[i].second, cx, y + 34f * s, sub)
            }
            y += 46f * s
        }
        // The first row starts at y = 140·s, the second at 186·s, and `y` ends at 232·s.
        cells(listOf(
            "${t.laps}" to "LAPS",
            Units.longDist(t.distanceM) to "DISTANCE",
            "%.1f".format(t.hours) to "HOURS",
            "${Units.speedNumber(t.topKmh)}" to "TOP ${Units.speedUnit().uppercase()}"
        ))
        cells(listOf(
            "${t.jumps}" to "JUMPS",
            "${t.sessions}" to "RIDES",
            "${t.weekStreak}" to "WEEK STREAK",
            "$badges" to "BADGES"
        ))

        val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x99FFFFFF.toInt(); textSize = 11f * s; typeface = bold
            textAlign = Paint.Align.CENTER; letterSpacing = 0.25f
        }
        // The baseline works out to h − 16·s, 284·s on the 300-unit card.
        c.drawText("QUATEREL", w / 2f, h - 20f * s + 4f * s, mark)
        return bmp
    }
}
