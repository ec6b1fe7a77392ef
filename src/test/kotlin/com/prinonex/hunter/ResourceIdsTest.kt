/*
 * Checks each listed id in the hand-written R against the app's built resources, which must report
 * the expected package-qualified name for it. An id that no longer matches the one in the resource
 * table makes this fail.
 */
package com.prinonex.hunter

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hand-written R must hold the ids aapt gave the resources (public.xml pins them). */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun handWrittenIdsNameTheirResources() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        // The assertion message is the id in eight-digit hex, so a failure shows which number went
        // wrong.
        mapOf(
            R.string.app_name to "string/app_name",
            R.drawable.ic_stat_meteor to "drawable/ic_stat_meteor",
            R.drawable.ic_launcher_background to "drawable/ic_launcher_background",
            R.drawable.ic_launcher_foreground to "drawable/ic_launcher_foreground",
            R.mipmap.ic_launcher to "mipmap/ic_launcher",
            R.style.Theme_PrinonexHunter to "style/Theme.PrinonexHunter",
        ).forEach { (id, name) ->
            assertEquals("0x%08x".format(id), "com.prinonex.hunter:$name", res.getResourceName(id))
        }
    }
}
