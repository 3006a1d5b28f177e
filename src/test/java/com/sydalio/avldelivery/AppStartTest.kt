/*
 * Asks the package manager which activity answers the launcher intent, expects exactly one and
 * that it is SplashScreen, then builds that activity by name through its whole start-up and checks
 * its content view holds a child that is shown.
 */
package com.sydalio.avldelivery

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import com.sydalio.avldelivery.screens.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherActivityOfTheManifestStartsWithItsLayout() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails if the manifest declares no launcher activity or more than one.
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name
        assertEquals(SplashScreen::class.java.name, launcher)

        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>, main).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(content.childCount > 0 && content.getChildAt(0).isShown)
    }
}
