/*
 * Hosts the app's Compose screen and handles the system interactions the UI asks for: runtime
 * permissions, document and photo pickers, QR scanning, camera capture, launcher shortcuts and
 * incoming links. Each one-shot request stores the caller's callback in a field and starts an
 * activity-result launcher. The launcher's result lambda takes the callback, clears the field and
 * then invokes it, so a second request of the same kind replaces the first callback. onCreate
 * installs a crash catcher, starts AppCore, records this activity as current, handles the launch
 * intent and then shows any trace saved by the previous run. onStart and onStop start and stop
 * TrackingService as the screen becomes visible or hidden.
 */
package com.quaterel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.Fx
import com.quaterel.core.PowerSaver
import com.quaterel.ui.Onboard
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {

  /**
   * Starts tracking if either fine or coarse location came back granted, and signals Bus even when
   * everything was denied.
   */
  private val permissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { result ->
    if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        result[Manifest.permission.ACCESS_COARSE_LOCATION] == true) TrackingService.start(this)
    Bus.changed()
  }
  private val smsLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()) { Bus.changed() }

  /**
   * Refreshes the crash checklist before signalling Bus, whatever the user chose.
   */
  private val notifLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()) {
    AppCore.tracker.crash.refreshChecklist()
    Bus.changed()
  }

  private val micLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()) { Bus.changed() }


  /**
   * Set by pickBackup and consumed once by the picker result below.
   */
  private var backupCallback: ((String?) -> Unit)? = null
  private val backupPicker = registerForActivityResult(
    ActivityResultContracts.OpenDocument()) { uri: Uri? ->
    val cb = backupCallback; backupCallback = null
    // A cancelled picker gives a null uri and any read failure is swallowed, so the callback
    // receives null in both cases; on success the whole document is read into memory as text.
    val text = uri?.let { try { contentResolver.openInputStream(it)?.bufferedReader()?.use { r -> r.readText() } } catch (_: Exception) { null } }
    cb?.invoke(text)
  }

  private var photoPickCallback: ((android.graphics.Bitmap?) -> Unit)? = null
  private val photoPicker = registerForActivityResult(
    ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
    val cb = photoPickCallback; photoPickCallback = null
    // Decodes the full-size image with no sampling; a null uri, a null stream, an undecodable file
    // or an exception all give null.
    val bmp = uri?.let {
      try {
        contentResolver.openInputStream(it)?.use { s -> android.graphics.BitmapFactory.decodeStream(s) }
      } catch (_: Exception) { null }
    }
    cb?.invoke(bmp)
  }


  private var scanCallback: ((String) -> Unit)? = null
  private val scanLauncher = registerForActivityResult(com.journeyapps.barcodescanner.ScanContract()) { result ->
    val cb = scanCallback; scanCallback = null
    // An empty or cancelled scan neither vibrates nor calls back, but the callback has already
    // been cleared.
    val contents = result.contents
    if (!contents.isNullOrEmpty()) {
      Fx.haptic("success")
      cb?.invoke(contents)
    }
  }

  private var photoCallback: ((Boolean) -> Unit)? = null
  /**
   * Kept so that a failed or cancelled capture deletes the file the camera was told to write.
   */
  private var photoFile: java.io.File? = null
  private val photoLauncher = registerForActivityResult(
    ActivityResultContracts.TakePicture()
  ) { success ->
    val cb = photoCallback; photoCallback = null
    if (!success) photoFile?.delete()
    cb?.invoke(success)
  }

  private var pendingPhoto: (() -> Unit)? = null
  /**
   * On grant this runs the deferred launch lambda from takePhoto; on denial it reports false
   * through photoCallback.
   */
  private val cameraLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { granted ->
    val fn = pendingPhoto; pendingPhoto = null
    if (granted) fn?.invoke() else photoCallback?.invoke(false)
  }

  private var permCallback: ((Boolean) -> Unit)? = null
  /**
   * Used by askPermission: the caller's callback runs first, then the checklist refresh and Bus
   * signal, even on denial.
   */
  private val anyPermLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { granted ->
    val cb = permCallback; permCallback = null
    cb?.invoke(granted)
    AppCore.tracker.crash.refreshChecklist()
    Bus.changed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
    )
    // Installed before AppCore starts, so an exception thrown during start-up is also saved.
    installCrashCatcher()
    AppCore.ensureStarted(this)
    AppCore.currentActivity = WeakReference(this)
    handleIntent(intent)
    installShortcuts()
    setContent(content = rootContent)
    // Runs after setContent so the dialog appears over the UI.
    showLastCrash()
  }


  // Stores the stack trace of an uncaught crash so it can be shown on the next launch.
  private fun installCrashCatcher() {
    // Chained so that whatever handler was installed earlier still runs after the trace is saved.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    val file = java.io.File(filesDir, "lastcrash.txt")
    // Writes at most 6000 characters of the trace, and any write error is ignored so the earlier
    // handler is still reached.
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      try { file.writeText(android.util.Log.getStackTraceString(e).take(6000)) } catch (_: Throwable) {}
      previous?.uncaughtException(t, e)
    }
  }

  /**
   * Reads and deletes the saved trace so each crash is shown once; an unreadable or blank file
   * shows nothing.
   */
  private fun showLastCrash() {
    val file = java.io.File(filesDir, "lastcrash.txt")
    if (!file.exists()) return
    val trace = runCatching { file.readText() }.getOrDefault("")
    runCatching { file.delete() }
    if (trace.isBlank()) return
    val view = android.widget.TextView(this).apply {
      text = trace; textSize = 10f; setTextIsSelectable(true); setPadding(32, 16, 32, 16)
    }
    val scroll = android.widget.ScrollView(this).apply { addView(view) }
    android.app.AlertDialog.Builder(this)
      .setTitle("QuateRel crashed last time")
      .setView(scroll)
      .setPositiveButton("Copy") { _, _ ->
        val cm = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        cm.setPrimaryClip(android.content.ClipData.newPlainText("crash", trace))
      }
      .setNegativeButton("Close", null)
      .show()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Updates the stored intent so later reads of intent see this newer one, such as a shortcut
    // tapped while the app is already open.
    setIntent(intent)
    handleIntent(intent)
  }


  /**
   * Replaces the dynamic shortcut list on each onCreate. The ids equal the QUICK_ constants, so a
   * tapped shortcut comes back through handleIntent. A missing service returns early and any
   * exception is ignored.
   */
  private fun installShortcuts() {
    try {
      val manager = getSystemService(android.content.pm.ShortcutManager::class.java) ?: return
      manager.dynamicShortcuts = listOf(
        shortcutItem("quaterel.startRide", "Start a ride", "Ride mode, recording",
          com.quaterel.R.drawable.ic_sc_play),
        shortcutItem("quaterel.preRide", "Pre-ride check", null,
          com.quaterel.R.drawable.ic_sc_check),
        shortcutItem("quaterel.crashOn", "Crash detection on", null,
          com.quaterel.R.drawable.ic_sc_shield))
    } catch (_: Exception) { }
  }

  /**
   * For example, the long label becomes "Start a ride (Ride mode, recording)", and with no long
   * text it equals the short label.
   */
  private fun shortcutItem(id: String, shortLabel: String, long: String?, icon: Int): android.content.pm.ShortcutInfo =
    android.content.pm.ShortcutInfo.Builder(this, id)
      .setShortLabel(shortLabel)
      .setLongLabel(if (long != null) "$shortLabel ($long)" else shortLabel)
      .setIcon(android.graphics.drawable.Icon.createWithResource(this, icon))
      .setIntent(Intent(this, MainActivity::class.java).setAction(id)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
      .build()

  // Quick actions from launcher shortcuts; otherwise a quaterel:// link carrying a friend or group code
  // (a friend code opens the Friends page, which takes it into its code field).
  private fun handleIntent(i: Intent?) {
    // Shortcut actions return before any link handling; the !! cannot fail because action matched
    // a non-null constant.
    when (val action = i?.action) {
      QUICK_START_RIDE, QUICK_PRE_RIDE, QUICK_CRASH_ON -> {
        Onboard.setQuick(action!!)
        return
      }
    }
    i?.data?.let { uri ->
      if (uri.scheme == "quaterel") {
        val code = uri.getQueryParameter("code") ?: uri.lastPathSegment
        // A join link carries a group code: it switches the group on, as a scanned group QR does.
        if (code.isNullOrBlank() || code == "friend") return
        // The join host stores the group code, enables the group and reapplies transports. Any
        // other host stores a pending friend code and opens Friends.
        if (uri.host == "join") { Cfg.groupCode = code; Cfg.groupOn = true; AppCore.group.applyTransports() }
        else { AppCore.pendingFriendCode = code; com.quaterel.ui.Nav.push(com.quaterel.ui.Dest.Friends) }
      }
    }
  }

  override fun onStart() {
    super.onStart()
    AppCore.visible = true
    // Tracking is started whenever the screen is visible and location permission is held.
    if (AppCore.hasLocationPermission()) TrackingService.start(this)
  }

  override fun onResume() {
    super.onResume()
    com.quaterel.core.TestLock.noteActive()
    applyKeepScreenOn()
  }

  override fun onStop() {
    AppCore.visible = false
    com.quaterel.core.TestLock.noteBackground()
    // Stops tracking only when no session is running, so a recording continues after the screen is
    // hidden.
    if (!AppCore.tracker.sessionRunning) TrackingService.stop(this)
    super.onStop()
  }

  /**
   * In immersive mode the bars are hidden, and a swipe shows them only briefly.
   */
  fun setDashImmersive(on: Boolean) {
    WindowCompat.getInsetsController(window, window.decorView).apply {
      if (on) {
        systemBarsBehavior =
          WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
      } else {
        show(WindowInsetsCompat.Type.systemBars())
      }
    }
  }

  fun applyKeepScreenOn() {
    val tracker = AppCore.tracker
    // Counts as moving while a session or countdown runs, the lap speed is over 3 km/h, or a crash
    // alert or prompt is active.
    val moving = tracker.sessionRunning || tracker.countdown != null ||
      tracker.lap.speedKmh > 3.0 || tracker.crash.alertActive || tracker.crash.promptActive
    // An open dash keeps the screen on regardless of PowerSaver.
    if (AppCore.dashOpen || PowerSaver.keepAwake(moving)) {
      window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    val attrs = window.attributes
    // While PowerSaver is active its brightness overrides the window; otherwise
    // BRIGHTNESS_OVERRIDE_NONE hands control back to the system setting.
    val wanted = if (PowerSaver.active) PowerSaver.brightness.toFloat() else
      android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    // Attributes are reassigned only on a change, so repeated calls do not push identical window
    // updates.
    if (attrs.screenBrightness != wanted) {
      attrs.screenBrightness = wanted
      window.attributes = attrs
    }
  }

  /**
   * Shows the system dialog only on API 33+, when the permission is not held, no rationale is
   * pending and it was never asked before. Every other case, including older devices, opens app
   * settings.
   */
  fun askNotifications() {
    if (android.os.Build.VERSION.SDK_INT >= 33 &&
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED &&
        !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) &&
        !notifAsked()) {
      // The flag is saved before launching, so a second call goes to settings even if the dialog
      // was dismissed.
      getSharedPreferences("quaterel_misc", MODE_PRIVATE).edit()
        .putBoolean("notifAsked", true).apply()
      notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else openAppSettings()
  }

  fun notifAsked(): Boolean =
    getSharedPreferences("quaterel_misc", MODE_PRIVATE).getBoolean("notifAsked", false)

  fun openAppSettings() {
    try {
      startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:$packageName")))
    } catch (_: Exception) { }
  }

  /**
   * On API 33+ the notification permission is requested in the same batch as location.
   */
  fun askLocation() {
    val perms = mutableListOf(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
    )
    if (android.os.Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS)
    permissionLauncher.launch(perms.toTypedArray())
  }

  fun askMic() { micLauncher.launch(Manifest.permission.RECORD_AUDIO) }

  fun pickBackup(callback: (String?) -> Unit) {
    backupCallback = callback
    backupPicker.launch(arrayOf("*/*"))
  }

  fun pickPhoto(callback: (android.graphics.Bitmap?) -> Unit) {
    photoPickCallback = callback
    photoPicker.launch(androidx.activity.result.PickVisualMediaRequest(
      ActivityResultContracts.PickVisualMedia.ImageOnly))
  }

  fun scanQR(prompt: String, callback: (String) -> Unit) {
    scanCallback = callback
    try {
      scanLauncher.launch(com.journeyapps.barcodescanner.ScanOptions()
        .setDesiredBarcodeFormats("QR_CODE").setPrompt(prompt)
        .setBeepEnabled(false).setOrientationLocked(false))
    } catch (_: Exception) { scanCallback = null }
  }

  fun takePhoto(file: java.io.File, callback: (Boolean) -> Unit) {
    photoFile = file
    photoCallback = callback
    val launch = {
      try {
        file.parentFile?.mkdirs()
        // The authority "$packageName.files" must match a FileProvider declared with that
        // authority, or getUriForFile throws and the callback gets false.
        val uri = androidx.core.content.FileProvider.getUriForFile(
          this, "$packageName.files", file)
        photoLauncher.launch(uri)
      } catch (_: Exception) {
        photoCallback = null
        callback(false)
      }
    }
    // With camera permission held the capture starts at once; otherwise it waits for
    // cameraLauncher's result.
    if (checkSelfPermission(Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED) launch()
    else {
      pendingPhoto = launch
      cameraLauncher.launch(Manifest.permission.CAMERA)
    }
  }


  /**
   * POST_NOTIFICATIONS goes through hasNotifications, so it counts as held below API 33.
   */
  fun hasPermission(perm: String): Boolean =
    if (perm == Manifest.permission.POST_NOTIFICATIONS) hasNotifications()
    else checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

  fun askPermission(perm: String, callback: (Boolean) -> Unit) {
    if (hasPermission(perm)) { callback(true); return }
    val prefs = getSharedPreferences("quaterel_misc", MODE_PRIVATE)
    val key = "asked_$perm"
    // The first call marks asked_<perm> and shows the dialog. After a denial where the system no
    // longer offers a rationale, later calls open settings and never invoke the callback.
    if (prefs.getBoolean(key, false) && !shouldShowRequestPermissionRationale(perm)) {
      openAppSettings()
      return
    }
    prefs.edit().putBoolean(key, true).apply()
    permCallback = callback
    anyPermLauncher.launch(perm)
  }

  fun askSms() { smsLauncher.launch(Manifest.permission.SEND_SMS) }

  /**
   * Below API 33 there is no runtime notification permission, so this is true.
   */
  fun hasNotifications(): Boolean =
    android.os.Build.VERSION.SDK_INT < 33 ||
    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
    PackageManager.PERMISSION_GRANTED

  /**
   * Action strings shared by the dynamic shortcuts and handleIntent.
   */
  companion object {
    const val QUICK_START_RIDE = "quaterel.startRide"
    const val QUICK_PRE_RIDE = "quaterel.preRide"
    const val QUICK_CRASH_ON = "quaterel.crashOn"
  }
}
