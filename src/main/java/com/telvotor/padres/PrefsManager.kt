/*
 * Persists the parent app's settings in a private SharedPreferences file and builds the dashboard
 * and WebSocket addresses from them. The server URL and family ID are cleaned up when saved, and
 * the built URLs read them again on every access, so changes show up right away. Writes use
 * apply(), which saves to disk in the background, but the next read already sees the new value.
 */
package com.telvotor.padres

import android.content.Context
import android.content.SharedPreferences

/**
 * Shared preferences manager to store backend settings, ensuring persistent URL and family ID setup.
 */
class PrefsManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("telvotor_padres_prefs", Context.MODE_PRIVATE)

    var serverUrl: String
        get() {
            val url = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
            return url.trim().removeSuffix("/").removeSuffix("/login").removeSuffix("/api/location").removeSuffix("/")
        }
        set(value) {
            val cleanUrl = value.trim().removeSuffix("/").removeSuffix("/login").removeSuffix("/api/location").removeSuffix("/")
            prefs.edit().putString(KEY_SERVER_URL, cleanUrl).apply()
        }

    /**
     * The setter trims and lowercases, so "Familia_A " is stored as "familia_a". The default is
     * returned unchanged.
     */
    var familyId: String
        get() = prefs.getString(KEY_FAMILY_ID, DEFAULT_FAMILY_ID) ?: DEFAULT_FAMILY_ID
        set(value) = prefs.edit().putString(KEY_FAMILY_ID, value.trim().lowercase()).apply()

    var notifySos: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_SOS, true)
        set(value) = prefs.edit().putBoolean(KEY_NOTIFY_SOS, value).apply()

    var notifyGeofences: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_GEOFENCES, true)
        set(value) = prefs.edit().putBoolean(KEY_NOTIFY_GEOFENCES, value).apply()

    var lastKnownTrackerVersion: Int
        get() = prefs.getInt("last_tracker_version", 1)
        set(value) = prefs.edit().putInt("last_tracker_version", value).apply()

    val dashboardUrl: String
        get() = "$serverUrl/?family_id=$familyId&ngrok-skip-browser-warning=true"

    val webSocketUrl: String
        get() {
            val wsScheme = when {
                serverUrl.startsWith("https://", ignoreCase = true) -> serverUrl.replaceFirst("https://", "wss://", ignoreCase = true)
                serverUrl.startsWith("http://", ignoreCase = true) -> serverUrl.replaceFirst("http://", "ws://", ignoreCase = true)
                else -> "wss://$serverUrl"
            }
            return "$wsScheme/api/ws/family/$familyId?key=$API_SECRET&ngrok-skip-browser-warning=true"
        }

    /**
     * Until a username is saved, the default follows the current familyId.
     */
    var username: String
        get() = prefs.getString("username", "padre_$familyId") ?: "padre_$familyId"
        set(value) = prefs.edit().putString("username", value.trim()).apply()

    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_FAMILY_ID = "family_id"
        private const val KEY_NOTIFY_SOS = "notify_sos"
        private const val KEY_NOTIFY_GEOFENCES = "notify_geofences"

        const val DEFAULT_SERVER_URL = "https://backend.example"
        const val DEFAULT_FAMILY_ID = "familia_demo"
        const val API_SECRET = "YOUR_API_SECRET"
    }
}
