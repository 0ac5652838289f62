/*
 * Turns a settings route key string into the composable screen it shows. Keys that carry an
 * argument use a tag such as "setup:" or "jumps:", and the text after the tag is passed to the
 * screen. Keys without an argument are matched exactly, but only after no tag matched. A key with
 * no match shows a "Not found" page whose back action calls Nav.pop().
 */
package com.quaterel.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Resolves a settings route key to the panel view it opens. */
internal object SettingsPages {
    /**
     * Each branch emits composables, so this can only be called from composition.
     */
    @Composable
    fun show(key: String) {
        // This when has no subject, so it tests its branches in order and runs the first match. No
        // tag is the start of another tag, so the order of the tag branches does not change the
        // result.
        when {
            // removePrefix strips only the leading tag, so "setup:abc" passes "abc" to the screen.
            key.startsWith("setup:") -> SessionSetupScreen(key.removePrefix("setup:"))
            key.startsWith("profile:") -> RiderProfileScreen(key.removePrefix("profile:"))
            // substringAfter cuts at the first colon, which here is the tag's own colon, so
            // "followers:42" passes "42" and any later colons stay in the argument. The next
            // branch opens the same screen with "following" as its second argument.
            key.startsWith("followers:") -> FollowListScreen(key.substringAfter(":"), "followers")
            key.startsWith("following:") -> FollowListScreen(key.substringAfter(":"), "following")
            key.startsWith("jumps:") -> JumpGalleryScreen(key.removePrefix("jumps:"))
            key.startsWith("lost:") -> LostRiderScreen(key.removePrefix("lost:"))
            // The exact key "crashreplays" has no colon, so it skips this branch and opens the
            // list screen from the inner when.
            key.startsWith("crashreplay:") -> CrashReplayDetailScreen(key.removePrefix("crashreplay:"))
            // Tags are tested before exact keys, so "corners:x" opens CornersScreen with "x",
            // while the bare key "corners" opens CornersSessionList.
            key.startsWith("corners:") -> CornersScreen(key.removePrefix("corners:"))
            else -> when (key) {
                "myprofile" -> SettingsPage("Your profile", showClose = true) { MyProfileView() }
                "findriders" -> SettingsPage("Find riders", showClose = true) { FindRidersView() }
                "runsetup" -> SetupReplayScreen()
                "coachview" -> CoachViewScreen()
                "tutorial" -> IntroVideoView { Nav.pop() }
                "setup" -> BikeSetupScreen()
                "costs" -> CostScreen()
                "hardhits" -> HardHitsScreen()
                "weather" -> WeatherAlertsScreen()
                "coach" -> CoachScreen()
                "voice" -> VoiceSettingsScreen()
                "backup", "import" -> BackupScreen()
                "tracks" -> TracksScreen()
                "blocked" -> BlockedRidersScreen()
                "privacy" -> PrivacyScreen()
                "funstats" -> FunStatsScreen()
                "trail" -> TrailModeScreen()
                "webdashboard" -> WebDashboardScreen()
                "crashtools" -> CrashTestToolsScreen()
                "spectator" -> SpectatorScreen()
                "yearreview" -> YearInReviewScreen()
                "convoy" -> ConvoyScreen()
                "testlock" -> TestLockScreen()
                "testmode" -> TestModeScreen()
                "airtime" -> AirtimeBoardScreen()
                "riders" -> RiderListScreen()
                "social" -> SocialHomeScreen()
                "profileblocks" -> BlockedProfilesScreen()
                "crashreplays" -> CrashReplayListScreen()
                "recordedrides" -> RecordedRidesScreen()
                "costtypes" -> CostTypesScreen()
                "comparesetups" -> CompareSetupsScreen()
                "feedback" -> FeedbackScreen()
                "mix" -> MixCalculatorScreen()
                "accel" -> AccelTestScreen()
                "reset" -> ResetAppScreen()
                "terms" -> TermsScreen()
                "profilecard" -> ProfileCardScreen()
                "profileedit" -> ProfileEditScreen()
                "crasheventlog" -> CrashEventLogScreen()
                "hazards" -> HazardPinsScreen()
                "changes" -> ChangeLogScreen()
                "corners" -> CornersSessionList()
                "offlinemap" -> OfflineMapScreen()
                "crashhelp" -> CrashHelpScreen()
                "drawlap" -> DrawLapScreen()
                "crashphotos" -> CrashPhotosScreen()
                else -> Page("Not found", { Nav.pop() }) { Text("Nothing to show here.", color = Pal.faint) }
            }
        }
    }
}
