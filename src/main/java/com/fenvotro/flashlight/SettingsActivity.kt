/*
 * Hosts a preference fragment built from R.xml.settings and keeps the app's night mode in step
 * with the "background" preference. The mode is applied once before super.onCreate and again
 * whenever a listener on the default shared preferences sees that key change, so switching the
 * theme takes effect while this screen is open.
 */
package com.fenvotro.flashlight

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before super.onCreate so the activity is created with the stored mode already set.
        setBackground(sharedPreferences);
        super.onCreate(savedInstanceState);
        sharedPreferences.registerOnSharedPreferenceChangeListener(
            object : SharedPreferences.OnSharedPreferenceChangeListener {
                override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
                    if("background" == key)
                        // Assumes the callback always passes a non-null preferences object; a null
                        // would throw here.
                        setBackground(sharedPreferences!!);
                }
            })


        setContentView(R.layout.activity_settings)

        // Replaces whatever is in the R.id.settings container.
        supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment())
            .commit()

        // The up arrow this shows is handled in onOptionsItemSelected, which goes back.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // Applies the light or dark theme chosen in the "background" preference
    private fun setBackground(sharedPreferences: SharedPreferences) {
        if (sharedPreferences.getString("background", this.getString(R.string.light)) == this.getString(R.string.light)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            super.onBackPressed();
        }
        return true
    }

    /**
     * A nested, non-inner class, so it holds no reference to the activity.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedState: Bundle?, rootKey: String?) {
            // Passing rootKey lets the same fragment show a nested preference screen.
            setPreferencesFromResource(R.xml.settings, rootKey)
        }
    }
}
