package com.quaterel.core

/**
 * Two distinct recovery paths.
 *
 * Reset settings clears the store except for keys recognised as user data.
 *
 * Erase everything wipes every key and every stored file.
 */
object AppReset {
    /** Keys treated as user data. Matched by exact key or prefix. */
    private val dataKeys = setOf(
        "tracksV1", "activeTrackId", "costItemsV1", "costCategoriesV1", "maintItemsV1",
        "fuelLogV1", "accelBests", "rideHours", "rideKm", "bikesV1", "activeBikeId", "bikeLegacyId",
        "goalsV1", "goalWinsV1", "goalPerfectV1", "friendsV1", "friendsIgnoredV1", "friendsBlockedV1",
        "chatsV1", "friendCodeV1", "friendSecretV1", "friendReqInV1", "friendReqOutV1",
        "friendSeenMsgs", "challengeSecs", "challengeFromId", "challengeFrom", "challengeTrack",
        "currentSetup", "nearbyId", "leanCalV1", "leanRecordsV1", "jumpLogV1", "hazardPinsV1", "tankLitres",
        "fuelManualLph", "fuelRangeKm", "backupLastAt", "termsAcceptedV", "termsAcceptedAt",
        "testLockHash", "testLockSalt", "testLockSeeded", "crashReplaysV1", "recIndexV1",
        "trailCurrentV1", "testPath")
    /**
     * Any key starting with these is kept, so short prefixes like "em" also keep unrelated keys
     * sharing those letters.
     */
    private val dataPrefixes = listOf("session", "stat", "ach", "ghost", "bike", "em")

    private fun isData(key: String): Boolean =
        key in dataKeys || dataPrefixes.any { key.startsWith(it) }

    /** Replaces the store, passing data keys to the filter, and clears the first-run flag. */
    fun resetSettings() {
        // The filter is true only for user-data keys.
        Db.store.replaceAll(emptyMap()) { k -> isData(k) }
        // Cleared separately, after the replace.
        Db.store.putString("firstRunDone", null)
        AppLog.log("reset", "Settings reset.")
    }

    /** Wipe every key and every stored file. */
    fun eraseEverything() {
        // The filter is false for every key, so nothing is kept.
        Db.store.replaceAll(emptyMap()) { false }
        // Removes the directory's contents but not the directory itself; with no dir set, files
        // are left alone.
        AppFiles.dir?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
