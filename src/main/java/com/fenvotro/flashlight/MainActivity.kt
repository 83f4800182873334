/*
 * Runs a flashlight screen that drives the camera torch through the deprecated Camera API. A
 * switch change opens the camera once and sets the torch off or steady, and a nonzero seek bar
 * position starts a Handler loop that flips the torch at an interval taken from the flash table.
 * The button toggles the switch only when camera permission is held; otherwise it starts the
 * permission request flow with snackbars. Shared preferences set night mode and hide the
 * background checkbox or the seek bar, while Remote Config decides whether banner ads load and
 * whether an update dialog appears. Usage counters go to Analytics when a second back press within
 * two seconds closes the screen.
 */
package com.fenvotro.flashlight

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.hardware.Camera
import android.hardware.Camera.Parameters
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.widget.CompoundButtonCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import java.util.HashMap

/**
 * The camera, its Parameters, the blink Handler and the progress value are shared mutable state:
 * the switch listener, the seek bar listener, handlerBlinker and toggleFlash all read and write
 * the same fields from UI callbacks and Handler ticks.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {
    /**
     * Filled from the camera on each switch change. The seek bar listener, handlerBlinker and
     * toggleFlash change its flash mode and write it back, so none of them may run before the
     * switch has changed once.
     */
    private lateinit var parameters: Parameters
    private var layout: RelativeLayout? = null

    //camera
    private var camera: Camera? = null
    /**
     * Phase of the blink loop. toggleFlash turns the torch off when this is true and on when it is
     * false, then flips it. It is not reset when blinking stops, so the next loop starts from the
     * last phase.
     */
    private var isFlashOn = false

    private var mSwitch: Switch? = null
    private lateinit var seekbar: SeekBar
    private var frequency: TextView? = null

    //handler for blinking
    private var handler: Handler? = null
    /**
     * Blink intervals in milliseconds, indexed by seek bar position minus one. Position 1 waits
     * 1000 ms between toggles and position 10 waits 100 ms; position 0 means steady light with no
     * loop.
     */
    private val flash = intArrayOf(1000, 900, 800, 700, 600, 500, 400, 300, 200, 100)
    /**
     * Last seek bar position. toggleFlash reads it on every tick, so a change takes effect at the
     * next repost.
     */
    internal var progress = 0
    /**
     * Mirrors the switch state. The seek bar listener acts only while it is true, and onStop keeps
     * the camera open while it is true.
     */
    private var switchChecked = false
    /**
     * These three counters (switch changes, seek bar changes, background repaints) are reported
     * only in the torch event sent when a double back press closes the screen.
     */
    private var counterFlash = 0
    private var counterChangeFrequency = 0
    private var counterChangeBackground = 0
    private var checkBackgr: CheckBox? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Held in a field because SharedPreferences keeps its listeners only by weak reference, and a
     * local object could be collected.
     */
    private lateinit var sharedPrefListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * Returns the installed versionCode, or -1 when the package lookup fails. The update check and
     * both update analytics events use it.
     */
    private fun getCurrentVersionCode(): Int {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            -1
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //apply background which stored at Settings
        val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Reacts to preference edits made elsewhere. A background change switches night mode.
        // Turning switch_background off unchecks and hides the checkbox, so the switch stops
        // repainting the screen. Turning switch_frequency off resets the seek bar to 0, which
        // through the seek bar listener turns a lit blink into steady torch. Both switch keys
        // default to true, so a missing value means visible.
        sharedPrefListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(
                sharedPreferences: SharedPreferences,
                key: String?
            ) {
                if (key == "background") {
                    setBackground(sharedPreferences)
                }
                if (key == "switch_background") {
                    if (sharedPreferences.getBoolean("switch_background", true)) {
                        checkBackgr!!.visibility = View.VISIBLE
                    } else {
                        checkBackgr!!.isChecked = false
                        checkBackgr!!.visibility = View.INVISIBLE
                    }
                }
                if (key == "switch_frequency") {
                    if (sharedPreferences.getBoolean("switch_frequency", true)) {
                        seekbar.visibility = View.VISIBLE
                        frequency!!.visibility = View.VISIBLE
                    } else {
                        seekbar.progress = 0
                        seekbar.visibility = View.INVISIBLE
                        frequency!!.visibility = View.INVISIBLE
                    }
                }
            }
        }
        defaultSharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)
        // The stored background is applied once here; later edits arrive through the listener.
        setBackground(defaultSharedPref)
        setContentView(R.layout.activity_main)
        layout = findViewById(R.id.layoutMain)
        mSwitch = findViewById(R.id.switch1)
        seekbar = findViewById(R.id.seekbar)
        checkBackgr = findViewById(R.id.checkBackgr)
        frequency = findViewById(R.id.frequency)
        // Attaches the switch and seek bar listeners, so it has to come after mSwitch and seekbar
        // are looked up above.
        flash()

        val buttonStart = findViewById<Button>(R.id.button)
        buttonStart.setBackgroundResource(R.drawable.oval_button)
        loadFirebase()
        // update_switch defaults to true. It is set to false only by the update dialog's ignore
        // button, which stops this check on later launches.
        val updateSwitch = defaultSharedPref.getBoolean("update_switch", true)
        if (updateSwitch)
            checkUpdate(defaultSharedPref)
    }

    private fun setBackground(sharedPref: SharedPreferences) {
        // A missing key falls back to the light string, so day mode is the default; any other
        // stored value selects night mode.
        val backgroundString = sharedPref.getString("background", getString(R.string.light))
        val backgroundLight = getString(R.string.light)
        if (backgroundString == backgroundLight) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    /**
     * Registers the running version as the default for latest_app_version. When the fetched config
     * has no such value, checkForUpdate compares equal numbers and shows no dialog.
     */
    private fun checkUpdate(sharedPref: SharedPreferences) {
        val mFirebaseRemoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // 86400 seconds is 1 day, the interval that loadFirebase sets on this same instance, so
            // the ads flag still refreshes daily.
            minimumFetchIntervalInSeconds = 86400
        }
        val currentAppVersion = getCurrentVersionCode()
        val mapNumbers = HashMap<String, Any>()
        mapNumbers["latest_app_version"] = currentAppVersion
        // These defaults replace those from remote_config_defaults, so its ads flag is kept here.
        mapNumbers["admob_banner_ads_enabled"] = false
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        mFirebaseRemoteConfig.setDefaultsAsync(mapNumbers)
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    mFirebaseRemoteConfig.activate()
                    // Runs only after a successful fetch; a failed fetch shows no dialog for this
                    // launch.
                    checkForUpdate(mFirebaseRemoteConfig, sharedPref)
                }
            }
    }

    private fun checkForUpdate(
        mFirebaseRemoteConfig: FirebaseRemoteConfig,
        sharedPref: SharedPreferences
    ) {
        // The value is read as a double and truncated, so remote 13.0 and 13.7 both become 13.
        // With an installed version of 12 that shows the dialog; with 13 it does not.
        val latestVersion = mFirebaseRemoteConfig.getDouble("latest_app_version").toInt()
        if (latestVersion > getCurrentVersionCode()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update) { _, _ ->
                    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this@MainActivity)
                    val bundle = Bundle()
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The market: scheme is tried first. If no app handles it, the same intent is
                    // retried with the web store address.
                    try {
                        intent.data =
                            Uri.parse("market://details?id=com.fenvotro.flashlight")
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        intent.data =
                            Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.flashlight")
                        startActivity(intent)
                    }
                    // update_yes is logged after the store is opened, carrying the installed and
                    // remote version numbers.
                    bundle.putInt("old_version", getCurrentVersionCode())
                    bundle.putInt("new_version", latestVersion)
                    mFirebaseAnalytics.logEvent("update_yes", bundle)
                }
                .setNegativeButton(R.string.later) { _, _ -> }
                .setNeutralButton(R.string.ignore) { _, _ ->
                    val editor = sharedPref.edit()
                    // Turning update_switch off makes onCreate skip checkUpdate on every later
                    // launch, while the Later button only closes the dialog.
                    editor.putBoolean("update_switch", false)
                    editor.apply()
                    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this@MainActivity)
                    val bundle = Bundle()
                    bundle.putInt("old_version", getCurrentVersionCode())
                    bundle.putInt("new_version", latestVersion)
                    bundle.putBoolean("update_switch", false)
                    mFirebaseAnalytics.logEvent("update_ignore", bundle)
                }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Uses the XML defaults and shows a banner only when the fetched ads flag parses as true.
     * Kotlin's toBoolean accepts true in any letter case and treats every other string as false.
     */
    private fun loadFirebase() {
        val mFirebaseRemoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 86400
        }
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    mFirebaseRemoteConfig.activate()
                    val displayAds =
                        mFirebaseRemoteConfig.getString("admob_banner_ads_enabled")
                    val displayAdsBoolean = displayAds.toBoolean()
                    if (displayAdsBoolean) {
                        displayAds()
                    }
                    // The display_ads event records the outcome either way; nothing is logged when
                    // the fetch fails.
                    val bundle = Bundle()
                    bundle.putBoolean("display_ads", displayAdsBoolean)
                    mFirebaseAnalytics?.logEvent("display_ads", bundle)
                }
            }
    }

    /**
     * Starts the ads SDK and requests a banner for the layout's adView. It is called only from
     * loadFirebase, once the flag is true.
     */
    private fun displayAds() {
        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this) {}
        //AdMob
        val mAdView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    override fun onResume() {
        val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        defaultSharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)
        super.onResume()
    }

    //FLASH IS HERE
    private fun flash() {
        //switch
        mSwitch!!.setOnCheckedChangeListener { _, isChecked ->
            counterFlash++
            switchChecked = isChecked
            // The camera is opened lazily on a switch change and reused after that. It is released
            // in onStop while the torch is off, and in onDestroy.
            if (camera == null) {
                camera = Camera.open()
            }
            // The parameters are re-read from the camera on every change and kept in the field
            // that the seek bar listener and toggleFlash modify later.
            parameters = camera!!.parameters
            layout = findViewById(R.id.layoutMain)
            // Off path: sets the flash mode to off, repaints the screen dark if the checkbox is
            // ticked, and stops the blink loop. The mode is applied by the write at the end,
            // shared with the on path.
            if (!isChecked) {
                parameters.flashMode = Parameters.FLASH_MODE_OFF
                if (checkBackgr!!.isChecked) {
                    counterChangeBackground++
                    checkBackgr!!.setTextColor(Color.WHITE)
                    frequency!!.setTextColor(Color.WHITE)
                    layout!!.setBackgroundColor(Color.BLACK)

                    // The checked and default states both get white, so the checkbox stays visible
                    // on the black background.
                    val states = arrayOf(
                        intArrayOf(android.R.attr.state_checked), intArrayOf()
                    )
                    val colors = intArrayOf(
                        Color.WHITE, Color.WHITE
                    )
                    CompoundButtonCompat.setButtonTintList(
                        checkBackgr!!, ColorStateList(states, colors)
                    )
                }
                // Safe call because handler stays null until the switch has been turned on once.
                handler?.removeCallbacks(toggleFlash)
            } else {
                // On path: mirrors the off path with a white screen and black text and tint.
                if (checkBackgr!!.isChecked) {
                    counterChangeBackground++
                    checkBackgr!!.setTextColor(Color.BLACK)
                    frequency!!.setTextColor(Color.BLACK)
                    layout!!.setBackgroundColor(Color.WHITE)
                    val states = arrayOf(
                        intArrayOf(android.R.attr.state_checked), intArrayOf()
                    )
                    val colors = intArrayOf(
                        Color.BLACK, Color.BLACK
                    )
                    CompoundButtonCompat.setButtonTintList(
                        checkBackgr!!, ColorStateList(states, colors)
                    )
                }
                // Starts steady light for position 0 or the blink loop otherwise. For position 0
                // the torch mode set inside handlerBlinker is applied once more by the write
                // below.
                handlerBlinker(progress)
            }
            // Applies the flash mode chosen above to the camera and restarts its preview.
            camera!!.parameters = parameters
            camera!!.startPreview()
        }
        seekbar.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            // Acts only while the switch is on. In that state handlerBlinker has already assigned
            // handler, which is why it can be dereferenced. Moving to 0 cancels the loop and holds
            // the torch on; any other position restarts the loop with the new interval.
            override fun onProgressChanged(seekBar: SeekBar, newProgress: Int, fromUser: Boolean) {
                counterChangeFrequency++
                progress = newProgress
                if (switchChecked) {
                    if (newProgress == 0) {
                        handler!!.removeCallbacks(toggleFlash)
                        parameters.flashMode = Parameters.FLASH_MODE_TORCH
                        camera!!.parameters = parameters
                        camera!!.startPreview()
                    } else {
                        handler!!.removeCallbacks(toggleFlash)
                        handlerBlinker(progress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    //blinking code
    private fun handlerBlinker(progress: Int) {
        handler = Handler()
        handler!!.removeCallbacks(toggleFlash)
        // Position 0 lights the torch steadily. Positions 1 to 10 schedule the first toggle after
        // flash[progress - 1] ms, so position 3 waits 800 ms. Any other value does nothing.
        if (progress == 0) {
            parameters.flashMode = Parameters.FLASH_MODE_TORCH
            camera!!.parameters = parameters
            camera!!.startPreview()
        } else if (progress in 1..10) {
            handler!!.postDelayed(toggleFlash, flash[progress - 1].toLong())
        }
    }

    // This runnable toggles the flash on and off
    private val toggleFlash: Runnable = object : Runnable {
        // Each tick flips the torch and then reposts itself with the interval for the current
        // progress, so the loop runs until removeCallbacks cancels it. progress must be between 1
        // and 10 at every tick, or the array index fails.
        override fun run() {
            if (camera == null) {
                camera = Camera.open()
            }
            if (isFlashOn) {
                // Turn flash off
                parameters.flashMode = Parameters.FLASH_MODE_OFF
                camera!!.parameters = parameters
                camera!!.startPreview()
                isFlashOn = false
            } else {
                // Turn flash on
                parameters.flashMode = Parameters.FLASH_MODE_TORCH
                camera!!.parameters = parameters
                camera!!.startPreview()
                isFlashOn = true
            }
            handler!!.postDelayed(this, flash[progress - 1].toLong())
        }
    }

    //button main function
    fun onClick(view: View) {
        // Check if the Camera permission is already available.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Camera permission has not been granted.
            requestCameraPermission()
        } else {
            // Camera permission is already available, toggle the switch.
            mSwitch!!.isChecked = !mSwitch!!.isChecked
        }
    }

    //permission results
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // When permission is granted nothing else happens, and the user presses the button again
        // to toggle the switch. Any other result shows the snackbar that leads to the app
        // settings.
        if (requestCode == REQUEST_CAMERA) {
            // Request for camera permission.
            // An interrupted request delivers no results and counts as not granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // nothing to do
            } else {
                // Permission request was denied.
                showNoPermissionSnackbar()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * When a rationale is due, the request waits for the snackbar's OK action. Otherwise the
     * system dialog is requested at once.
     */
    private fun requestCameraPermission() {
        // Permission has not been granted and must be requested
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(
                findViewById(android.R.id.content), getString(R.string.permission_description),
                Snackbar.LENGTH_LONG
            )
                .setAction(getString(R.string.ok)) { // Request the permission
                    ActivityCompat.requestPermissions(
                        this@MainActivity, arrayOf(
                            Manifest.permission.CAMERA
                        ), REQUEST_CAMERA
                    )
                }
                .show()
        } else {
            // Camera permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA
            )
        }
    }

    /**
     * Opens this app's system details page, where the camera permission can be changed. The
     * REQUEST_CAMERA code is reused for this launch.
     */
    private fun openApplicationSettings() {
        val appSettingsIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        )
        startActivityForResult(appSettingsIntent, REQUEST_CAMERA)
    }

    /**
     * Shown after a denial. Its Settings action opens the app details page and shows the
     * permission_to_settings toast.
     */
    private fun showNoPermissionSnackbar() {
        Snackbar.make(
            findViewById(android.R.id.content), getString(R.string.permission_isnt_granted),
            Snackbar.LENGTH_LONG
        )
            .setAction(getString(R.string.settings)) { // open Settings to adjust permission
                openApplicationSettings()
                Toast.makeText(
                    applicationContext,
                    getString(R.string.permission_to_settings), Toast.LENGTH_LONG
                ).show()
            }
            .show()
    }

    override fun onStop() {
        // Leaving with the torch off frees the camera for other apps. The next switch change
        // opens it again.
        if (!switchChecked) {
            camera?.release()
            camera = null
        }
        super.onStop()
    }

    /**
     * Releases the camera whatever the switch state, unlike onStop, and cancels any pending blink
     * tick.
     */
    override fun onDestroy() {
        camera?.release()
        handler?.removeCallbacks(toggleFlash)
        super.onDestroy()
    }

    //quick press for closing app or warning Press again to exit
    override fun onBackPressed() {
        // A second press within 2000 ms of the stored time logs the three counters and closes the
        // screen; otherwise a toast warns and the time is stored. For example, presses at 10000
        // and 11500 ms exit, while presses at 10000 and 12500 ms only warn again.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            val bundle = Bundle()
            bundle.putInt("counter_flash", counterFlash)
            bundle.putInt("counter_frequency_change", counterChangeFrequency)
            bundle.putInt("counter_background_change", counterChangeBackground)
            mFirebaseAnalytics?.logEvent("torch", bundle)
            super.onBackPressed()
        } else {
            Toast.makeText(baseContext, R.string.back_pressed, Toast.LENGTH_SHORT).show()
            back_pressed = System.currentTimeMillis()
        }
    }

    /**
     * back_pressed lives in the companion, so every instance of this activity in the process
     * shares it and it outlasts recreation.
     */
    companion object {
        // Id to identify a camera permission request.
        private const val REQUEST_CAMERA = 0

        // Last pressed back
        private var back_pressed: Long = 0
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_about -> startActivity(Intent(this, AboutActivity::class.java))
        }
        // Every item, matched or not, is reported as handled.
        return true
    }
}
