/*
 * Runs the real activity and service against the MonitoringServer stub over a real local socket.
 * Each test starts the stub, points the preferences at it, builds MainActivity, passes its start
 * request to a service controller and waits for the connected status. Messages sent from the stub
 * then go through ParentBackgroundService's broadcasts to the activity's banners and
 * notifications. Network work runs on OkHttp threads, so every check waits with idleUntil. After
 * each test the service is destroyed and the stub shut down.
 */
package com.telvotor.padres

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

import java.time.Duration
import java.util.concurrent.TimeUnit

import stubs.MonitoringServer

// Trabajos que dependen del servidor: la app entera contra el sustituto de stubs/
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both apps report version 1 at first; one test raises these later to trigger the update
     * banner.
     */
    private val stub = MonitoringServer("""{"padres":{"version_code":1},"tracker":{"version_code":1}}""")
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var service: ServiceController<ParentBackgroundService>
    /**
     * A getter, so each read goes through the controller's current activity.
     */
    private val binding get() = screen.get().binding
    private val status get() = binding.tvStatus.text.toString()

    @Before
    fun start() {
        // The stub must be running before its url can be read, since the port is chosen at start.
        stub.server.start()
        PrefsManager(app).serverUrl = stub.url
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Android arranca el servicio que pide MainActivity
        service = Robolectric.buildService(ParentBackgroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // After this, at least the app's side of the WebSocket has opened.
        idleUntil { status == app.getString(R.string.status_connected) }
    }

    @After
    fun stop() {
        // Destroying the service closes its socket and drops a pending reconnect before the stub
        // stops.
        service.destroy()
        stub.server.shutdown()
    }

    /**
     * Retried until at least one socket takes the message, since the stub may register the socket
     * after the app already shows the connected status.
     */
    private fun send(message: String) = idleUntil { stub.send(message) > 0 }

    private fun alertColor() = binding.cardAlertBanner.cardBackgroundColor.defaultColor

    private fun notifications(channel: String) =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.filter { it.channelId == channel }

    @Test
    fun liveLinkReconnectsAfterDropAndWhenAsked() {
        // The stub closes with 1001; the service answers in onClosing, then onClosed reports the
        // link as lost.
        stub.dropConnections()
        idleUntil { status == app.getString(R.string.status_disconnected) }
        // Advances the looper clock by the 5 s reconnect delay so the delayed connect runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil { status == app.getString(R.string.status_connected) }

        PrefsManager(app).familyId = "otra"
        binding.btnRefresh.performClick()
        // El enlace nuevo puede abrirse antes de que se lea el estado intermedio: cuenta la petición con la familia nueva
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idleUntil { status == app.getString(R.string.status_connected) }
        // takeRequest with a zero timeout drains recorded requests without waiting and returns
        // null at the end, which ends the sequence.
        assertTrue(generateSequence { stub.server.takeRequest(0, TimeUnit.SECONDS) }
            .any { it.path!!.startsWith("/api/ws/family/otra?") })
    }

    @Test
    fun invalidServerUrlLeavesLinkDisconnected() {
        // The space makes the URL rejected by Request.Builder, so connect never opens a socket.
        PrefsManager(app).serverUrl = "https://mi servidor"
        // Robolectric only records this start; withIntent passes it to the existing service so
        // onStartCommand runs.
        ParentBackgroundService.restartWebSocket(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idleUntil { status == app.getString(R.string.status_disconnected) }
    }

    @Test
    fun sosAlertShowsRedBannerAndNotifies() {
        send("""{"type":"sos","title":"SOS de Ana","message":"Botón de pánico","icon":"🆘","device_id":"ana"}""")
        idleUntil { binding.cardAlertBanner.visibility == View.VISIBLE }
        assertEquals("🆘", binding.tvAlertIcon.text.toString())
        assertEquals("SOS de Ana", binding.tvAlertTitle.text.toString())
        assertEquals("Botón de pánico", binding.tvAlertMessage.text.toString())
        // An SOS uses this banner colour and hides the safe-companion button.
        assertEquals(0xFFDC2626.toInt(), alertColor())
        assertEquals(View.GONE, binding.btnSafeCompanion.visibility)
        // With default preferences the SOS also raises exactly one notification on the SOS
        // channel.
        assertEquals("SOS de Ana", notifications(ParentBackgroundService.CHANNEL_SOS).single().extras.getString(Notification.EXTRA_TITLE))

        binding.btnCloseAlert.performClick()
        assertEquals(View.GONE, binding.cardAlertBanner.visibility)
    }

    @Test
    fun routeAlertsAreAmberOthersBlueDismissHidesAndPreferenceSilences() {
        // Turning geofence notifications off still shows the banner for route and other alerts; it
        // only removes the notifications.
        PrefsManager(app).notifyGeofences = false
        send("""{"type":"route_deviation","title":"Desvío","message":"Fuera de la ruta"}""")
        idleUntil { binding.cardAlertBanner.visibility == View.VISIBLE }
        assertEquals(0xFFD97706.toInt(), alertColor())
        // The message carries no icon, yet the banner shows this one for a route deviation.
        assertEquals("🚨", binding.tvAlertIcon.text.toString())

        send("""{"type":"battery_low","title":"Batería baja","message":"15 %"}""")
        idleUntil { binding.tvAlertTitle.text.toString() == "Batería baja" }
        assertEquals(0xFF0284C7.toInt(), alertColor())
        assertTrue(notifications(ParentBackgroundService.CHANNEL_GEOFENCES).isEmpty())

        send("""{"type":"route_dismissed"}""")
        // route_dismissed hides the current banner.
        idleUntil { binding.cardAlertBanner.visibility == View.GONE }
    }

    @Test
    fun safeCompanionAuthorizesVehicleAtTheServer() {
        // A route_vehicle alert shows the safe-companion button, uses the same colour as SOS and
        // raises one geofences notification.
        send("""{"type":"route_vehicle","title":"En coche","message":"Ana va en un vehículo","device_id":"ana-01"}""")
        idleUntil { binding.btnSafeCompanion.visibility == View.VISIBLE }
        assertEquals(0xFFDC2626.toInt(), alertColor())
        assertEquals(1, notifications(ParentBackgroundService.CHANNEL_GEOFENCES).size)

        binding.btnSafeCompanion.performClick()
        idleUntil { binding.cardAlertBanner.visibility == View.GONE }
        // The stub records the POST body plus the device id taken from the path; 45 minutes comes
        // from the app.
        val authorization = stub.authorizations.single()
        assertEquals("ana-01", authorization.getString("device"))
        assertEquals(45, authorization.getInt("minutes"))
        assertEquals("🛡️ Trayecto en vehículo autorizado para ana-01 (45 min)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun safeCompanionReportsRefusalAndUnreachableServer() {
        send("""{"type":"route_vehicle","title":"En coche","message":"Ana va en un vehículo","device_id":"ana-01"}""")
        idleUntil { binding.btnSafeCompanion.visibility == View.VISIBLE }
        // Una ruta que el servidor no conoce responde 404
        PrefsManager(app).serverUrl = "${stub.url}/otro"
        binding.btnSafeCompanion.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Error al autorizar compañía (404)" }
        assertEquals(View.VISIBLE, binding.cardAlertBanner.visibility)

        // Nothing listens on port 1, so the request fails to connect and the toast reports a
        // connection error.
        PrefsManager(app).serverUrl = "http://localhost:1"
        binding.btnSafeCompanion.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Error de conexión") == true }
        assertEquals(View.VISIBLE, binding.cardAlertBanner.visibility)
    }

    @Test
    fun updatesShowBannerFromServerAndFromService() {
        // A higher tracker version_code shows a banner about the child's app; pause and resume
        // make the activity query the versions again.
        stub.appVersions = """{"padres":{"version_code":1},"tracker":{"version_code":3,"version_name":"1.2","changelog":"Menos batería"}}"""
        screen.pause().resume()
        idleUntil { binding.cardUpdateBanner.visibility == View.VISIBLE }
        assertEquals("App de tu hijo v1.2 disponible", binding.tvUpdateTitle.text.toString())
        binding.btnCloseUpdate.performClick()
        assertEquals(View.GONE, binding.cardUpdateBanner.visibility)

        val download = "${stub.url}/download/padres.apk"
        // The app's own newer version shows its download link, which the apply button opens.
        stub.appVersions = """{"padres":{"version_code":2,"version_name":"1.1","changelog":"Mejoras","download_url":"$download"}}"""
        screen.pause().resume()
        idleUntil { binding.cardUpdateBanner.visibility == View.VISIBLE }
        assertTrue(binding.tvUpdateTitle.text.endsWith("v1.1 disponible"))
        binding.btnApplyUpdate.performClick()
        assertEquals(download, shadowOf(screen.get()).nextStartedActivity.dataString)

        binding.btnCloseUpdate.performClick()
        // An update_available message from the service shows the same banner with the message's
        // title and link.
        send("""{"type":"update_available","title":"Nueva versión","message":"Instálala ya","download_url":"https://s.example/nueva.apk"}""")
        idleUntil { binding.cardUpdateBanner.visibility == View.VISIBLE }
        assertEquals("Nueva versión", binding.tvUpdateTitle.text.toString())
        binding.btnApplyUpdate.performClick()
        assertEquals("https://s.example/nueva.apk", shadowOf(screen.get()).nextStartedActivity.dataString)
    }
}
