package com.fenvotro.flashlight

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the manifest's launcher activity, as a phone's launcher does. */
fun startApp(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val launcher = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(launcher, intent).setup().get() as MainActivity
}

fun Activity.isNight() =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherStartsMainScreenInDayModeUnlessDarkIsChosen() {
        var activity = startApp()
        for (id in listOf(R.id.button, R.id.switch1, R.id.seekbar, R.id.frequency, R.id.checkBackgr)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertFalse(activity.isNight())

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("background", activity.getString(R.string.dark)).commit()
        activity = startApp()
        assertTrue(activity.isNight())
    }
}
