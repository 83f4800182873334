/*
 * Tests the settings and about screens that open from the main screen's menu. openMenu clicks a
 * menu item, checks which activity the recorded intent targets, and then builds that activity
 * through start so that tearDown closes it. The tests set preferences, either directly or through
 * the settings fragment, and check the effects on the night mode, on the main screen's views and
 * on the update prompt. browserOnly leaves only an https browser to resolve links, which makes the
 * about screen fall back from market links to web links.
 */
package com.fenvotro.flashlight

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Opens the main screen's menu item and starts the activity that it asks for. */
fun <T : AppCompatActivity> MainActivity.openMenu(itemId: Int, screen: Class<T>): T {
    // The shadow only records the activity the click asks for, so the test launches it itself
    // below.
    shadowOf(this).clickMenuItem(itemId)
    val intent = shadowOf(this).nextStartedActivity
    assertEquals(screen.name, intent.component!!.className)
    return start(screen, intent)
}

/** Lets no app but a browser handle links, as on a phone without the store app. */
fun browserOnly() {
    val app = RuntimeEnvironment.getApplication()
    // With this on, starting an activity that no installed app resolves throws, so the market link
    // fails.
    shadowOf(app).checkActivities(true)
    val browser = ComponentName("browser", "browser.Browser")
    shadowOf(app.packageManager).addActivityIfNotPresent(browser)
    // Only https VIEW links in the default category resolve to the browser, so market links still
    // find no handler.
    shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW)
        .apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
}

@RunWith(RobolectricTestRunner::class)
class SettingsAndAboutTest {

    @After
    fun tearDown() = resetAfterTest()

    private fun AppCompatActivity.upGoesBack() {
        // Up must be shown in the action bar before clicking it.
        assertTrue(supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // Clicking home must finish the screen, which returns to the one below.
        shadowOf(this).clickMenuItem(android.R.id.home)
        assertTrue(isFinishing)
    }

    /**
     * The preference fragment is hosted in the R.id.settings container.
     */
    private fun SettingsActivity.preferences() =
        supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat

    @Test
    fun settingsOpensFromMenuAndBackgroundSwitchesNightMode() {
        val settings = startApp().openMenu(R.id.action_settings, SettingsActivity::class.java)
        val background = settings.preferences().findPreference<ListPreference>("background")!!
        // Setting the list value changes the app-wide default night mode right away, as the dark
        // and light checks show.
        background.value = settings.getString(R.string.dark)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        background.value = settings.getString(R.string.light)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        settings.upGoesBack()
    }

    @Test
    fun settingsSwitchesHideMainOptionsAndTheUpdateCheck() {
        val main = startApp()
        val check = main.findViewById<CheckBox>(R.id.checkBackgr)
        val seekbar = main.findViewById<SeekBar>(R.id.seekbar)
        val frequency = main.findViewById<View>(R.id.frequency)
        // The check and the progress are set first, so the test can see the switches below reset
        // them.
        check.isChecked = true
        seekbar.progress = 4
        val settings = main.openMenu(R.id.action_settings, SettingsActivity::class.java).preferences()
        fun switch(key: String) = settings.findPreference<SwitchPreferenceCompat>(key)!!

        // The main screen stays open under settings, so its views show each switch's effect at
        // once.
        switch("switch_background").isChecked = false
        assertEquals(View.INVISIBLE, check.visibility)
        // Hiding the background option also unchecks it.
        assertFalse(check.isChecked)
        switch("switch_background").isChecked = true
        assertEquals(View.VISIBLE, check.visibility)

        switch("switch_frequency").isChecked = false
        // Hiding the frequency option resets its progress to 0 and hides both the bar and its
        // label.
        assertEquals(0, seekbar.progress)
        assertEquals(View.INVISIBLE, seekbar.visibility)
        assertEquals(View.INVISIBLE, frequency.visibility)
        switch("switch_frequency").isChecked = true
        assertEquals(View.VISIBLE, seekbar.visibility)
        assertEquals(View.VISIBLE, frequency.visibility)

        // With the update check off, a newer served version brings no dialog on the next start.
        switch("update_switch").isChecked = false
        FirebaseRemoteConfig.server["latest_app_version"] = "2"
        startApp()
        assertNull(ShadowDialog.getLatestDialog())
    }

    private fun Activity.clickOtherApps(): Intent {
        (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun aboutOpensFromMenuInChosenModeAndLinksToDeveloperPage() {
        val main = startApp()
        // The dark choice is stored before About opens, so About must start in night mode.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
            .putString("background", main.getString(R.string.dark)).commit()
        var about = main.openMenu(R.id.action_about, AboutActivity::class.java)
        assertTrue(about.isNight())
        // With the store app able to resolve it, the link is the market developer page and the log
        // says isPlayStore=true.
        assertEquals(Uri.parse("market://dev?id=1234567890123456789"), about.clickOtherApps().data)
        assertTrue(analytics().contains("go_to_play_store {go_to_play_store=go_to_play_store, isPlayStore=true}"))
        about.upGoesBack()

        // Once market links cannot resolve, the link falls back to the web developer page and the
        // log says isPlayStore=false.
        browserOnly()
        about = main.openMenu(R.id.action_about, AboutActivity::class.java)
        assertEquals(Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789"),
            about.clickOtherApps().data)
        assertTrue(analytics().contains("go_to_play_store {go_to_play_store=go_to_play_store, isPlayStore=false}"))
    }
}
