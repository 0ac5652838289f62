package com.quaterel.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import com.quaterel.app.AppCore
import com.quaterel.app.Export
import com.quaterel.core.TestDriver
import com.quaterel.core.Tracker
import com.quaterel.core.Units
import com.quaterel.core.fmtLap

// The one Test mode page, behind the testing lock like the other testing tools.
@Composable
fun TestModeScreen() = TestLockGate("Test mode") {
    val tracker = AppCore.tracker
    var driver = tracker.test
    var importMessage by remember { mutableStateOf<String>("") }
    val context = LocalContext.current
    SettingsPage("Test mode") {
    // Read for recomposition: switching test mode on or off arrives through Bus.changed.
    AppCore.rev
    // Keyed on driver so the toggle writes to whichever test object is current if tracker.test is
    // replaced.
    val onToggleTestMode = remember( driver ) {
    { on: Boolean ->
      driver.testMode = on
    }
    }
    StatusHeroCard("testtube.2", Sys.indigo, if (driver.testMode) "Test mode is on" else "Test mode is off", "A pretend rider laps your drawn track, so you can try things out without riding.", driver.testMode, onToggleTestMode)
    SCard("Pretend rider", "Turn it on, then tap Set Start Line on the Laps or Map screen. The rider follows your drawn lap, or a default circle if you haven't drawn one. Simulated jumps only count once a session has started.", {
      PretendRiderContent(driver, tracker)
    })
    SCard("Test lap", null, {
      TestLapContent(driver)
    })
    SCard("Two phones", "To use the same lap on two phones, share it, send it to the other phone (Messages or Quick Share), copy the text there, and tap Paste a lap. With the rider group on, each phone then shows the other on the map.", {
      AppCore.rev
      // Sending or sharing only makes sense once the lap has enough points
      if (driver.path.size >= 3)  {
        val onSendToGroup = remember(  ) {
        {
          AppCore.group.shareLap()
          // shareResult is read right after shareLap, so the outcome of a send shows in the same
          // message line as paste results.
          importMessage = AppCore.group.shareResult
        }
        }
        SettingButton("Send this lap to my rider group", null, "dot.radiowaves.left.and.right", Sys.cyan, false, onSendToGroup)
        SDivider()
        val onShareLap = remember( context, driver ) {
        {
          Export.shareText(context, driver.exportLapText())
        }
        }
        SettingButton("Share this lap with another phone", null, "square.and.arrow.up", Sys.blue, false, onShareLap)
        SDivider()
      }
      val onPasteLap = remember( context, driver ) {
      {
      // An empty clipboard, or a clip without text, becomes an empty string, so importLapText
      // always gets a value and a zero count shows the hint.
      var clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      var text = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
      if (text == null)  { text = "" }
      var count = driver.importLapText(text)
      // Any count of zero or below is reported as nothing loaded.
      importMessage = if ((count > 0)) { "Loaded a lap with " + count + " points." } else { "Nothing to load. Copy the lap message first, then tap this." }
      }
      }
      SettingButton("Paste a lap from the clipboard", null, "doc.on.clipboard", Sys.purple, false, onPasteLap)
      // The message starts empty, so this row appears only after a send or paste has set it.
      if (importMessage.length > 0)  {
        SRow(null, {
          BodyText(importMessage, 11f, FontWeight.Medium, Color(red = 1f, green = 1f, blue = 1f, alpha = 0.7f))
        })
      }
    })
    }
  }

// Test speed in 5 km/h steps from 5 to 150; the jump button shows only while test mode runs.
@Composable
fun PretendRiderContent(t: TestDriver, tracker: Tracker) {
    AppCore.rev
    SettingStepper("Speed", "About " + fmtLap(t.lapSeconds) + " a lap", "speedometer", Sys.indigo, Units.speed(t.speedKmh),
        { t.speedKmh = maxOf(5.0, t.speedKmh - 5) }, { t.speedKmh = minOf(150.0, t.speedKmh + 5) })
    if (t.testMode) {
        SDivider()
        SettingButton("Simulate a jump", null, "arrow.up", Sys.orange, false) { tracker.simulateJump() }
    }
}

// The drawn lap: open the drawing map, or clear it to fall back to the circle.
@Composable
fun TestLapContent(t: TestDriver) {
    AppCore.rev
    val n = t.path.size
    SettingLink("Draw your own lap", if (n >= 3) "$n points  ·  " + Units.dist(t.pathLength) + " loop" else "None yet, so the rider circles",
        "map", Sys.blue) { Nav.push(Dest.Page("drawlap")) }
    if (n > 0) {
        SDivider()
        SettingButton("Clear the drawn lap", null, "trash.fill", Sys.red, true) { t.path = emptyList() }
    }
}
