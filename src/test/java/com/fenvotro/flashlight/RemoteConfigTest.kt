/*
 * Tests the update prompt and the ad banner, which follow the values a test puts in
 * FirebaseRemoteConfig.server before starting the app. Each start fetches those values, and
 * fetchAndActivate makes them active over the defaults. The tests then check the latest dialog
 * through ShadowDialog, the intents started through the activity's shadow, the stored preferences
 * and the analytics lines in the log. tearDown closes every screen and empties the server map
 * after each test.
 */
package com.fenvotro.flashlight

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    @After
    fun tearDown() = resetAfterTest()

    private fun AlertDialog.press(button: Int) {
        // Clicks the button and runs what the click posted, such as the dismissal or the started
        // activity, before the checks.
        getButton(button).performClick()
        idle()
    }

    /** Starts the app with the server offering version 2 (the manifest's versionCode is 1). */
    private fun startWithUpdate(): Pair<MainActivity, AlertDialog> {
        FirebaseRemoteConfig.server["latest_app_version"] = "2"
        val activity = startApp()
        // Fails the test if no dialog was shown, or if the last one is not an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return activity to dialog
    }

    @Test
    fun newerVersionPromptsAndUpdateOpensTheStore() {
        var (activity, dialog) = startWithUpdate()
        assertEquals(activity.getString(R.string.update_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(activity.getString(R.string.update_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The positive button opens the store's market link and logs both versions.
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Uri.parse("market://details?id=com.fenvotro.flashlight"),
            shadowOf(activity).nextStartedActivity.data)
        assertTrue(analytics().contains("update_yes {new_version=2, old_version=1}"))

        // Once only an https browser can handle links, the market link cannot resolve, so the next
        // start falls back to the store's web page.
        browserOnly()
        // A fresh start with the first activity still open, giving a dialog of its own.
        startWithUpdate().let { activity = it.first; dialog = it.second }
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.flashlight"),
            shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun laterClosesAndIgnoreStopsTheCheck() {
        var (activity, dialog) = startWithUpdate()
        // The negative button only closes the dialog, with no activity started.
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        startWithUpdate().let { activity = it.first; dialog = it.second }
        // The neutral button stores update_switch as false and logs that choice.
        dialog.press(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("update_switch", true))
        assertTrue(analytics().contains("update_ignore {new_version=2, old_version=1, update_switch=false}"))
        // Clears the dialog record, so the null check below proves the new start showed none.
        ShadowDialog.reset()
        startApp()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun noDialogWithoutANewerVersion() {
        startApp()
        assertNull(ShadowDialog.getLatestDialog())
        // A served version equal to the manifest's versionCode of 1 gives no prompt, so only a
        // newer version does.
        FirebaseRemoteConfig.server["latest_app_version"] = "1"
        startApp()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun bannerLoadsOnlyWhenServedTrue() {
        startApp()
        // With nothing served, getString falls back to the defaults the app set, which hold
        // "false" for this key.
        assertEquals("false", FirebaseRemoteConfig.getInstance().getString("admob_banner_ads_enabled"))

        // Only the exact text "true" enables ads, so "yes" leaves the banner unloaded and logs
        // display_ads=false.
        FirebaseRemoteConfig.server["admob_banner_ads_enabled"] = "yes"
        assertNull(startApp().findViewById<com.google.android.gms.ads.AdView>(R.id.adView).background)
        assertTrue(analytics().contains("display_ads {display_ads=false}"))

        FirebaseRemoteConfig.server["admob_banner_ads_enabled"] = "true"
        val banner = startApp().findViewById<com.google.android.gms.ads.AdView>(R.id.adView)
        // AdView.loadAd paints the view grey, so a grey background shows the banner was loaded.
        assertEquals(Color.GRAY, (banner.background as ColorDrawable).color)
        assertTrue(analytics().contains("display_ads {display_ads=true}"))
    }
}
