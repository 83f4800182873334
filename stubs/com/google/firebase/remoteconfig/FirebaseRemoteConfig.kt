// Stand-in for Firebase Remote Config, which is not served here, with its server: the values the
// server serves are held in `server`, empty until a test's own call sets them. A fetch copies them
// here and makes them active over the defaults. The server is local, so there is no fetch interval
// to keep.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private var defaults = mapOf<String, String>()
    private var active = mapOf<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> =
        Tasks.forResult(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** Reads a defaults map, `<entry><key>...</key><value>...</value></entry>`, from an XML resource. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        val map = HashMap<String, String>()
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "key" -> key = parser.nextText()
                "value" -> map[key] = parser.nextText()
            }
        }
        return setDefaultsAsync(map)
    }

    fun fetchAndActivate(): Task<Boolean> {
        // Always true here, even with nothing new; Firebase gives false when the fetched values
        // were already active.
        active = HashMap(server)
        return Tasks.forResult(true)
    }

    /** Nothing fetched is left to activate: fetchAndActivate has activated it. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String) = active[key] ?: defaults[key] ?: ""

    fun getDouble(key: String) = getString(key).toDoubleOrNull() ?: 0.0

    companion object {
        private val instance = FirebaseRemoteConfig()

        /** What the stand-in server serves. */
        val server = HashMap<String, String>()

        @JvmStatic
        fun getInstance() = instance
    }
}
