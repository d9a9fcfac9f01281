/*
 * Checks how PrefsManager cleans what it stores and builds the WebSocket address from the server
 * URL and family id.
 */
package com.telvotor.padres

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsManagerTest {

    private val prefs = PrefsManager(RuntimeEnvironment.getApplication())

    @Test
    fun serverUrlIsCleanedAndFamilyIdLowercased() {
        prefs.serverUrl = " https://srv.example/login/ "
        assertEquals("https://srv.example", prefs.serverUrl)
        prefs.serverUrl = "https://srv.example/api/location"
        assertEquals("https://srv.example", prefs.serverUrl)
        prefs.familyId = " Familia_X "
        // The family id is trimmed and lowercased before it is stored.
        assertEquals("familia_x", prefs.familyId)
    }

    @Test
    fun webSocketUrlFollowsServerScheme() {
        prefs.familyId = "f1"
        // The expected address for family f1 ends with the API_SECRET constant and the ngrok flag.
        val tail = "/api/ws/family/f1?key=${PrefsManager.API_SECRET}&ngrok-skip-browser-warning=true"
        // Any letter case of https gives wss, http gives ws, and a URL with no scheme gives wss.
        prefs.serverUrl = "HTTPS://srv.example"
        assertEquals("wss://srv.example$tail", prefs.webSocketUrl)
        prefs.serverUrl = "http://localhost:8080"
        assertEquals("ws://localhost:8080$tail", prefs.webSocketUrl)
        prefs.serverUrl = "srv.example"
        assertEquals("wss://srv.example$tail", prefs.webSocketUrl)
    }
}
