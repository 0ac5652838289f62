/*
 * Fills the home-screen widget from saved sessions, leaving out test rides. onUpdate and updateAll
 * both end in draw, which builds one RemoteViews and pushes it to every given widget id. updateAll
 * looks the ids up itself, so other code can refresh all widgets after data changes. Tapping the
 * widget opens MainActivity.
 */
package com.quaterel.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.quaterel.R
import com.quaterel.core.RideStreak
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import com.quaterel.core.fmtDuration
import com.quaterel.core.fmtLap
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/** Home-screen widget: last ride, best lap, this week's riding and the week streak. */
class QuateRelWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = draw(ctx, mgr, ids)

    companion object {
        fun updateAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx) ?: return
            draw(ctx, mgr, mgr.getAppWidgetIds(ComponentName(ctx, QuateRelWidget::class.java)))
        }

        private fun draw(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
            // With no placed widgets there is nothing to draw and the store is not touched.
            if (ids.isEmpty()) return
            // draw can run from a widget broadcast, so the store is made ready before SessionStore
            // is read.
            AppCore.ensureStore(ctx)
            val all = SessionStore.list().filter { !it.test }
            // Taken as the last ride because it comes first in the list's order.
            val last = all.firstOrNull()
            // Weeks start on Monday, as in RideStreak.
            val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Example: on a Wednesday, monday is local midnight two days earlier, and only rides
            // started at or after it count.
            val week = all.filter { it.startMs >= monday }
            val streak = RideStreak.from(all)
            // Sessions without a best lap are skipped; with none at all, best is null and fmtLap
            // receives null.
            val best = all.mapNotNull { it.bestLap }.minOrNull()
            val v = RemoteViews(ctx.packageName, R.layout.widget_quaterel)
            v.setTextViewText(R.id.widget_title, last?.let {
                "Last: " + it.name.ifEmpty { it.trackName ?: "Ride" } + " · " + Units.longDist(it.distanceM)
            } ?: "No rides yet")
            v.setTextViewText(R.id.widget_sub, "This week: ${week.size} " + (if (week.size == 1) "ride" else "rides") +
                ", " + fmtDuration(week.sumOf { it.durationSeconds }) + " · streak ${streak.current} wk")
            v.setTextViewText(R.id.widget_best, "Best lap " + fmtLap(best))
            // The tap starts the activity from the home screen, outside the app's tasks, so
            // NEW_TASK is added.
            v.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(ctx, 5,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE))
            mgr.updateAppWidget(ids, v)
        }
    }
}
