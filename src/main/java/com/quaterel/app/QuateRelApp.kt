/*
 * Application startup prepares the store first, then sets osmdroid's user agent to the package
 * name and places its base and tile cache directories under the app cache.
 */
package com.quaterel.app

import android.app.Application

import org.osmdroid.config.Configuration

import java.io.File

class QuateRelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppCore.ensureStore(this)
        // osmdroid user agent and cache locations.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(cacheDir, "osmdroid")
            osmdroidTileCache = File(cacheDir, "osmdroid/tiles")
        }
    }
}
