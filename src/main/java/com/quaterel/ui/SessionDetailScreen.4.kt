package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaterel.core.Cfg
import com.quaterel.core.Session
import org.osmdroid.util.GeoPoint

@Composable
private fun MapView(session: Session) {
    // A route needs at least two points to be drawn.
    if (session.route.size < 2) return
    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val pts = session.route.map { GeoPoint(it.lat, it.lon) }
        // The overlay width is density times 4, so the route keeps the same on-screen thickness
        // across screen densities.
        SatMap(pts, height = 300.dp, padDp = 22.dp, configure = { mv, density ->
            routeOverlays(session.route, density * 4f, Cfg.gaugeMax).forEach { mv.overlays.add(it) }
        })
        Box(modifier = Modifier.padding(horizontal = 4.dp), contentAlignment = Alignment.TopStart) {
            // Uses the same Cfg.gaugeMax as the route overlays, so the legend and the drawn route
            // share one scale.
            SpeedLegend(Cfg.gaugeMax)
        }
    }
}
