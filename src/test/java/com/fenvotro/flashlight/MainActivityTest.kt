/*
 * Tests the main screen under Robolectric. The top-level helpers start activities through start,
 * which records each controller in started. After every test, tearDown calls resetAfterTest, so no
 * screen or served value carries over. Each test drives the screen by clicks, seekbar progress and
 * permission callbacks. It then reads the result from the camera's flash mode, which it reaches by
 * reflection, from the Robolectric shadows for toasts, permission requests and started intents,
 * and from the analytics lines in the log. Timed checks move the main looper's clock with idle,
 * while the back-press test waits in real time.
 */
package com.fenvotro.flashlight

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.hardware.Camera.Parameters.FLASH_MODE_OFF
import android.hardware.Camera.Parameters.FLASH_MODE_TORCH
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The activities that a test started. resetAfterTest closes them, as when the app's process ends
 * (else a later night mode change would recreate them in the next test), and empties the
 * stand-in Remote Config server.
 */
private val started = ArrayList<ActivityController<*>>()

/**
 * The controller joins started before setup runs create, start and resume, so resetAfterTest still
 * closes it if setup throws.
 */
fun <T : Activity> start(screen: Class<T>, intent: Intent): T =
    Robolectric.buildActivity(screen, intent).also { started += it }.setup().get()

/**
 * Closes the controllers newest first, so a screen opened from another closes before the one that
 * opened it.
 */
fun resetAfterTest() {
    started.reversed().forEach { it.close() }
    // The list is top-level, so without clearing it would hand already closed controllers to the
    // next test.
    started.clear()
    // Empties the served values, so the next test's fetch sees only what that test puts in the map
    // and otherwise falls back to the defaults.
    FirebaseRemoteConfig.server.clear()
}

/** Starts the manifest's launcher activity, as a phone's launcher does. */
fun startApp(): MainActivity {
    // getLaunchIntentForPackage resolves the activity that the manifest marks as MAIN and
    // LAUNCHER, and the !! fails the test if the manifest has none.
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // asSubclass fails if the launcher class is not an Activity, and the final cast fails if it is
    // not MainActivity.
    return start(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent) as MainActivity
}

/**
 * Keeps only the night bits of uiMode, so other mode flags do not affect the check.
 */
fun Activity.isNight() =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/**
 * Moves the main looper's clock forward by millis and runs every task due by then; with 0 it runs
 * only what is already due, such as a posted snackbar.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The analytics events that the stand-in wrote to the log. */
fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Runs after every test, failing ones too.
     */
    @After
    fun tearDown() = resetAfterTest()

    private fun startWithCamera(): MainActivity {
        // Grants CAMERA on the application before the screen starts, so a press takes the torch
        // path instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return startApp()
    }

    private fun MainActivity.press() = findViewById<Button>(R.id.button).performClick()

    /**
     * Reads the activity's private camera field by reflection; the cast fails while the field
     * holds null.
     */
    private fun MainActivity.camera() =
        MainActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(this) as Camera

    private fun MainActivity.flashMode() = camera().parameters.flashMode

    /**
     * Returns null while no snackbar is shown, which the tests use to check that none appeared.
     */
    private fun Activity.snackbar(): TextView? =
        findViewById(com.google.android.material.R.id.snackbar_text)

    private fun Activity.snackbarAction() {
        findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // Runs what the action posted, such as the permission request or the settings intent,
        // before the test checks it.
        idle()
    }

    @Test
    fun launcherStartsMainScreenInDayModeUnlessDarkIsChosen() {
        var activity = startApp()
        for (id in listOf(R.id.button, R.id.switch1, R.id.seekbar, R.id.frequency, R.id.checkBackgr)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertFalse(activity.isNight())

        // commit writes synchronously, so the second start below already reads the dark choice.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("background", activity.getString(R.string.dark)).commit()
        activity = startApp()
        assertTrue(activity.isNight())
    }

    @Test
    fun buttonAndSwitchTurnTorchOnAndOffAndLeavingWithItOffFreesTheCamera() {
        val activity = startWithCamera()
        val switch = activity.findViewById<Switch>(R.id.switch1)
        activity.press()
        assertTrue(switch.isChecked)
        assertEquals(FLASH_MODE_TORCH, activity.flashMode())
        activity.press()
        assertFalse(switch.isChecked)
        assertEquals(FLASH_MODE_OFF, activity.flashMode())
        // Checking the switch directly also lights the torch, so the switch and the button drive
        // the same torch state.
        switch.isChecked = true
        assertEquals(FLASH_MODE_TORCH, activity.flashMode())

        // The controller of the activity just started is the last one recorded.
        val screen = started.last()
        val camera = activity.camera()
        // Going through the background with the torch on keeps the camera open.
        screen.pause().stop().restart().resume()
        assertFalse(shadowOf(camera).isReleased)
        activity.press()
        // With the torch off, stopping the screen releases the camera.
        screen.pause().stop()
        assertTrue(shadowOf(camera).isReleased)
        screen.restart().resume()
        activity.press()
        // flashMode reads the field again, so this checks the camera that was opened after the
        // resume.
        assertEquals(FLASH_MODE_TORCH, activity.flashMode())
    }

    @Test
    fun pressWithoutPermissionAsksForCamera() {
        val activity = startApp()
        activity.press()
        assertEquals(Manifest.permission.CAMERA,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Without a rationale, no snackbar appears and the switch stays off.
        assertNull(activity.snackbar())
        assertFalse(activity.findViewById<Switch>(R.id.switch1).isChecked)
    }

    @Test
    fun rationaleSnackbarAsksOnOk() {
        val activity = startApp()
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.press()
        // Runs the posted work that shows the snackbar.
        idle()
        assertEquals(activity.getString(R.string.permission_description), activity.snackbar()!!.text)
        // No permission is asked for until OK is clicked.
        assertNull(shadowOf(activity).lastRequestedPermission)
        activity.snackbarAction()
        assertEquals(Manifest.permission.CAMERA,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun denialOrNoResultOffersAppSettingsAndGrantChangesNothing() {
        val activity = startApp()
        val camera = arrayOf(Manifest.permission.CAMERA)
        // A grant arriving by itself neither lights the torch nor shows a snackbar.
        activity.onRequestPermissionsResult(0, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertNull(activity.snackbar())
        assertFalse(activity.findViewById<Switch>(R.id.switch1).isChecked)

        activity.onRequestPermissionsResult(0, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(activity.getString(R.string.permission_isnt_granted), activity.snackbar()!!.text)
        activity.snackbarAction()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.fenvotro.flashlight"), intent.data)
        assertEquals(activity.getString(R.string.permission_to_settings), ShadowToast.getTextOfLatestToast())

        // Five seconds is past the time the snackbar stays up, so it is gone before the next
        // result.
        idle(5000)
        assertNull(activity.snackbar())
        // An empty result, as from a cancelled request, is handled like a denial.
        activity.onRequestPermissionsResult(0, camera, IntArray(0))
        idle()
        assertEquals(activity.getString(R.string.permission_isnt_granted), activity.snackbar()!!.text)
    }

    @Test
    fun blinkBarSetsTheRateAndZeroOrOffStopsIt() {
        val activity = startWithCamera()
        val seekbar = activity.findViewById<SeekBar>(R.id.seekbar)
        activity.press()
        seekbar.progress = 1
        // At progress 1 the torch is still on at 1000 and 1999 ms and is off at 2000 ms.
        idle(1000)
        assertEquals(FLASH_MODE_TORCH, activity.flashMode())
        idle(999)
        assertEquals(FLASH_MODE_TORCH, activity.flashMode())
        idle(1)
        assertEquals(FLASH_MODE_OFF, activity.flashMode())
        // At progress 10 it flips every 100 ms: on at 100 ms, off at 200 ms.
        seekbar.progress = 10
        idle(100)
        assertEquals(FLASH_MODE_TORCH, activity.flashMode())
        idle(100)
        assertEquals(FLASH_MODE_OFF, activity.flashMode())

        // Progress 0 stops blinking and leaves the torch on steadily, as the 2 s check shows.
        seekbar.progress = 0
        assertEquals(FLASH_MODE_TORCH, activity.flashMode())
        idle(2000)
        assertEquals(FLASH_MODE_TORCH, activity.flashMode())

        seekbar.progress = 5
        // Turning the torch off while blinking must not let the blinking light it again within 2
        // s.
        activity.press()
        idle(2000)
        assertEquals(FLASH_MODE_OFF, activity.flashMode())
    }

    @Test
    fun checkedBackgroundSwapsScreenColoursWithTheTorch() {
        val activity = startWithCamera()
        val layout = activity.findViewById<View>(R.id.layoutMain)
        val check = activity.findViewById<CheckBox>(R.id.checkBackgr)
        activity.press()
        // While the box is unchecked, the torch leaves the background unset.
        assertNull(layout.background)

        check.isChecked = true
        // With the box checked, the colours follow the torch: the torch off gives a black screen
        // with white text, and the torch on gives white with black text.
        activity.press()
        assertEquals(Color.BLACK, (layout.background as ColorDrawable).color)
        assertEquals(Color.WHITE, check.currentTextColor)
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.frequency).currentTextColor)
        activity.press()
        assertEquals(Color.WHITE, (layout.background as ColorDrawable).color)
        assertEquals(Color.BLACK, check.currentTextColor)
    }

    @Test
    fun secondBackWithinTwoSecondsLogsCountersAndExits() {
        val activity = startWithCamera()
        activity.press()
        activity.findViewById<SeekBar>(R.id.seekbar).progress = 3
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.back_pressed), ShadowToast.getTextOfLatestToast())
        // This wait passes the two-second window, so the second back only shows another toast.
        Thread.sleep(2100)
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        // This back comes 1.5 s after the previous one, inside the window, so the screen finishes.
        Thread.sleep(1500)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // The counters record one torch press, one frequency change and no background change.
        assertTrue(analytics().contains(
            "torch {counter_background_change=0, counter_flash=1, counter_frequency_change=1}"))
    }
}
