package com.quaterel.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.core.*
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.Core
import com.quaterel.core.Db
import com.quaterel.core.Fix
import com.quaterel.core.SocketOpener
import com.quaterel.core.StartLine
import com.quaterel.core.UpdateCheck
import java.io.File
import java.net.Socket
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.*
import org.junit.Assert.*
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Runs before MainActivity starts. Each test gets a new Application, so AppCore's once-per-process
 * wiring is redone for it; with [onboarded] the rider has already accepted the terms and finished setup.
 */
fun appStart(onboarded: Boolean = true): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            for (f in listOf("storeReady", "started"))
                AppCore::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, false)
            // A redraw left pending by the last test never ran (its looper was reset): clear it, or rev never moves again.
            (AppCore::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
            AppCore.preRideShown = false; AppCore.locationAsked = false; com.quaterel.app.ProfileStore.me = null
            forgetUpdateCheck()
            // FileProvider keeps each authority's paths for the process, pointing into the last test's files dir.
            androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
            AppCore.ensureStore(ApplicationProvider.getApplicationContext())
            Onboard.splash = !onboarded; Onboard.resetFlow(); Nav.stack.clear(); Nav.goTab(0)
            if (onboarded) { Terms.accept(); Db.store.putString("firstRunDone", "1"); Cfg.lastSeenVersion = "beta 9.8" }
            base.evaluate()
        }
    }
}

/**
 * Moves both clocks on by [ms]: the main looper's (AppCore's debounced redraw waits 120 ms) and Compose's,
 * stepped by hand since some screens animate for ever.
 */
fun ComposeTestRule.settle(ms: Long = 300) {
    mainClock.autoAdvance = false
    mainClock.advanceTimeBy(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    mainClock.advanceTimeBy(50)
}

/** Taps the first node showing [text], then lets the app settle. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    onAllNodesWithText(text, substring = substring).onFirst().performClick()
    settle()
}

/** Opens a page the way the settings rows do. */
fun ComposeTestRule.open(dest: Dest) { runOnIdle { Nav.push(dest) }; settle() }
fun ComposeTestRule.open(key: String) = open(Dest.Page(key))

/** Scrolls to the first node showing [text] (the scroll animates, so Compose's clock runs for it). */
fun ComposeTestRule.scrollTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    mainClock.autoAdvance = true
    return onAllNodesWithText(text, substring = substring).onFirst().performScrollTo()
}
/** Scrolls to the first node showing [text] and taps it. */
fun ComposeTestRule.scrollTap(text: String, substring: Boolean = false) { scrollTo(text, substring).performClick(); settle() }

/** Clicks [node] through its semantics (works off screen and in popups), then settles. */
fun ComposeTestRule.press(node: SemanticsNodeInteraction) { node.performSemanticsAction(SemanticsActions.OnClick); settle() }

/** Replaces the text of the [i]th text field on screen. */
fun ComposeTestRule.replaceText(i: Int, s: String) { onAllNodes(hasSetTextAction())[i].performTextReplacement(s); settle() }

/** Goes back, as the system back button does. */
fun AndroidComposeTestRule<*, MainActivity>.back() { runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }; settle() }

/** Forgets the update checks already made (in flight or throttled), as a fresh process would. */
fun forgetUpdateCheck() {
    for ((f, v) in listOf("checking" to false, "lastCheck" to 0L))
        UpdateCheck::class.java.getDeclaredField(f).apply { isAccessible = true }.set(UpdateCheck, v)
}

/** Before the app starts: relay, moderation and social hosts on the loopback stand-ins, the stub's TLS cert trusted. */
fun relayStubs(): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val ks = KeyStore.getInstance("PKCS12")
            File("/tmp/quaterel-stubs/truststore.p12").inputStream().use { ks.load(it, "changeit".toCharArray()) }
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, tm.trustManagers, null) })
            Cfg.relayHost = "127.0.0.1:18883"; Cfg.apiBase = "http://127.0.0.1:18080/api"
            Db.store.putString("socialBase", "http://127.0.0.1:18080/social")
            base.evaluate()
        }
    }
}

/** A second phone's client reaches the same broker in plain MQTT. */
val plainRelay = SocketOpener { h, _ -> Socket(h, 18830) }

/**
 * Waits (up to 30 s) for network work, moving the app's clocks on meanwhile, then lets the screen catch up.
 * The short sleep leaves the main thread idle while a request finishes: the test clock resumes a screen's
 * coroutine on the I/O thread, and a layout running on both threads at once breaks the composition.
 */
fun ComposeTestRule.until(ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!ok()) { Thread.sleep(20); settle(200); assertTrue("timed out", System.currentTimeMillis() < end) }
    settle()
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitFor(text: String) = until { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** From now on, whatever the client threads of rider [id] hand to the core runs as that rider, as on a second phone. */
fun secondPhone(id: String, name: String) {
    val post = Core.post
    Core.post = { fn -> if (Thread.currentThread().name.endsWith(id)) post { asRider(id, name, fn) } else post(fn) }
}

/** Clicks the row showing [text] wherever it sits on the page, below the fold too. */
fun ComposeTestRule.pressRow(text: String) = press(onAllNodesWithText(text).onFirst())

/** Runs [block] as another rider: the id and name the app's core stamps on what it sends. */
fun asRider(id: String, name: String, block: () -> Unit) {
    val (i0, n0) = Cfg.nearbyId to Cfg.riderName
    Db.store.putString("nearbyId", id); Cfg.riderName = name
    try { block() } finally { Db.store.putString("nearbyId", i0); Cfg.riderName = n0 }
}

/** Presses Start and rides a 250 m x 50 m oval (line on the bottom straight, heading east) through the tracker, as
 *  TrackingService feeds it: [paces] scale each lap's speed (1.0 ≈ 50 s), braking into each hairpin, a 3.5 g hit before
 *  the first, a 0.6 s jump on the back straight. With [ride] it records in ride mode. Returns the saved session. */
fun drive(startMs: Long, vararg paces: Double, ride: Boolean = false): Session {
    val t = AppCore.tracker; val lat0 = 51.5; val lon0 = -0.1; val l = 250.0; val r = 25.0; val p = 2 * l + 2 * PI * r
    var ms = startMs; Clock.source = { ms }; Cfg.logWeather = false
    if (ride) { t.setRideMode(true); t.startRide() } else { t.setRideMode(false); t.setLine(StartLine(lat0, lon0, 90.0)); t.startSession() }
    var s = -8.0
    fun fix(v: Double) {
        val q = (s % p + p) % p
        val (x, y) = when {
            q < l -> q to 0.0
            q < l + PI * r -> (q - l) / r to 1.0
            q < 2 * l + PI * r -> l - (q - l - PI * r) to 2 * r
            else -> (q - 2 * l - PI * r) / r to 3.0
        }.let { (a, k) -> if (k == 1.0) (l + r * sin(a)) to (r - r * cos(a)) else if (k == 3.0) (-r * sin(a)) to (r + r * cos(a)) else a to k }
        t.onFix(Fix(lat0 + y / 111320, lon0 + x / (111320 * cos(lat0 * PI / 180)), v, 5.0, 100.0 + y / 10, ms))
        t.onMotion(1.0, ms)
    }
    fix(6.0)
    for (k in paces) {
        val end = s + p
        while (s < end) {
            val q = (s % p + p) % p
            val left = if (q < l) l - q else if (q in l + PI * r..2 * l + PI * r) 2 * l + PI * r - q else -1.0
            val v = k * if (left < 0) 6.0 else 6.0 + 14.0 * min(1.0, left / 45)
            if (q in l - 20 * k..l) t.onMotion(3.5, ms + 500)
            if (q in 1.5 * l + PI * r - 20 * k..1.5 * l + PI * r) { for (i in 1..12) t.onMotion(0.1, ms + i * 50); t.onMotion(3.0, ms + 650) }
            s += v; ms += 1000; fix(v)
        }
    }
    s += 10; ms += 1000; fix(6.0); ms += 3000
    return t.stopSession()!!.also { Clock.source = { System.currentTimeMillis() }; if (ride) t.setRideMode(false) }
}

const val DAY = 86_400_000L
fun now() = System.currentTimeMillis()

/** Types into a field without focusing it (a focused cursor keeps Compose busy under Robolectric). */
fun SemanticsNodeInteraction.put(s: String) = performSemanticsAction(SemanticsActions.SetText) { it(androidx.compose.ui.text.AnnotatedString(s)) }
/** Clicks the first node showing [text] through its semantics (works off screen and in popups), then settles. */
fun AndroidComposeTestRule<*, MainActivity>.act(text: String, sub: Boolean = false) {
    onAllNodesWithText(text, substring = sub)[0].performSemanticsAction(SemanticsActions.OnClick); settle(1500)
}
fun AndroidComposeTestRule<*, MainActivity>.see(text: String, n: Int = -1) =
    onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().size.let { if (n < 0) assertTrue(text, it > 0) else assertEquals(text, n, it) }
/** Asserts [text] is shown whole: on screen, with room for all of it on one line (needs real text metrics, GraphicsMode NATIVE). */
fun ComposeTestRule.whole(text: String) {
    val l = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
    onNodeWithText(text).assertIsDisplayed().performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(l) }
    val need = l.single().multiParagraph.intrinsics.maxIntrinsicWidth
    assertTrue("$text: ${l.single().size.width} px wide, needs $need", l.single().size.width >= need - 1)
}
/** The window as drawn now (real pixels under GraphicsMode NATIVE). */
fun AndroidComposeTestRule<*, MainActivity>.windowImage(): Bitmap =
    activity.window.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }
/** What the app handed to the share sheet. */
fun AndroidComposeTestRule<*, MainActivity>.shared(): Intent =
    shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
