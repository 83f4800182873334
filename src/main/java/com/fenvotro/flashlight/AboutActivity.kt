/*
 * Shows the about screen after applying light or dark night mode from the stored "background"
 * preference, and lets the user open the developer's store listing. The store handler tries the
 * market: scheme first and falls back to the web page. It then logs an analytics event that
 * records which of the two routes opened.
 */
package com.fenvotro.flashlight

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.firebase.analytics.FirebaseAnalytics

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var sharedPreference = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing preference defaults to the light string, so only a stored value that differs
        // from it selects dark mode.
        if (sharedPreference.getString("background", this.getString(R.string.light)) == this.getString(R.string.light)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        setContentView(R.layout.activity_about)
    }

    fun onOtherAppsClick(view: View) {

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()

        // Set in both branches before it is logged, so it is always assigned.
        var isPlayStore: Boolean

        // Open the developer page in the Play Store app, or in the browser if it is missing
        try {
            this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=1234567890123456789")))
            isPlayStore = true
        } catch (e: ActivityNotFoundException) {
            // If this fallback also throws, the exception propagates and no event is logged.
            this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")))
            isPlayStore = false
        }

        bundle.putString("go_to_play_store", "go_to_play_store")
        bundle.putBoolean("isPlayStore", isPlayStore)
        mFirebaseAnalytics.logEvent("go_to_play_store", bundle)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }
        // Returns true for every item, so any menu selection counts as handled, not only home.
        return true
    }
}
