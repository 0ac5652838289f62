/*
 * Checks under Robolectric that ids in R resolve to the packaged resources: the app name string, a
 * colour value and the widget layout's entry name.
 */
package com.quaterel.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.quaterel.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun handWrittenIdsReachTheResourceApk() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("QuateRel", ctx.getString(R.string.app_name))
        assertEquals(0xFFFF6A00.toInt(), ctx.getColor(R.color.dirt_orange))
        assertEquals("widget_quaterel", ctx.resources.getResourceEntryName(R.layout.widget_quaterel))
    }
}
