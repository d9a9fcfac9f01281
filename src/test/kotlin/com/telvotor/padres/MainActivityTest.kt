/*
 * Drives MainActivity under Robolectric with no server. It checks the start-up requests, the
 * toolbar buttons, both dialogs, logout and how the WebView hands links to other apps. Each test
 * builds a fresh activity in its field initialisers. Shadows record started services, activities,
 * toasts and WebView calls, and the tests read these after simulated clicks. idleUntil is shared
 * with ServerJobsTest for waits on work running off the main thread.
 */
package com.telvotor.padres

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

// Procesa el hilo principal hasta que se cumpla la condición (el trabajo de red va en otros hilos)
fun idleUntil(condition: () -> Boolean) {
    // The wait is limited to 10 s of real time; check then throws IllegalStateException with the
    // message.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs every task queued on the main looper so far, including results posted back from
        // other threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "La condición no se cumplió a tiempo" }
        // Gives background threads real time to progress between polls.
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own activity and preferences.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefsManager(app)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val binding = activity.binding
    private val web = shadowOf(binding.webView)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Each call removes the oldest recorded start, so calling it once clears the start from
     * onCreate. The next call then sees the start caused by the action under test.
     */
    private fun startedService() = shadowOf(app).nextStartedService

    @Test
    fun startRequestsPermissionsStartsServiceListensAndLoadsDashboard() {
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        // The activity must ask for both notification and fine-location permission when it starts.
        assertTrue(requested.containsAll(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)))
        assertEquals(ParentBackgroundService::class.java.name, startedService().component!!.className)
        assertEquals(prefs.dashboardUrl, web.lastLoadedUrl)

        // The package must be set, as in the service's broadcasts, for the activity's receiver to
        // get this.
        app.sendBroadcast(Intent("com.telvotor.padres.STATUS_CHANGE").setPackage(app.packageName).putExtra("extra_status", "En línea"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("En línea", binding.tvStatus.text.toString())
    }

    @Test
    fun refreshReloadsWebViewAndReconnects() {
        startedService()
        binding.btnRefresh.performClick()
        assertTrue(web.wasClearCacheCalled())
        // One reload together with a cleared cache is the expected WebView effect of the refresh
        // button.
        assertEquals(1, web.reloadInvocations)
        assertEquals("com.telvotor.padres.RESTART_WEBSOCKET", startedService().action)
        assertEquals("Actualizando mapa y reconectando...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharePcDialogCopiesSharesAndCloses() {
        binding.btnSharePc.performClick()
        val dialog = latestDialog()
        // The dialog shows the dashboard URL, and the same value is copied and shared below.
        assertEquals(prefs.dashboardUrl, dialog.findViewById<TextView>(R.id.tvPcUrl)!!.text.toString())

        dialog.findViewById<Button>(R.id.btnCopyPcLink)!!.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(prefs.dashboardUrl, clipboard.primaryClip!!.getItemAt(0).text.toString())

        dialog.findViewById<Button>(R.id.btnShareWhatsApp)!!.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // endsWith allows a text before the link in the shared message.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(prefs.dashboardUrl))

        dialog.findViewById<Button>(R.id.btnClosePcDialog)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsRefuseEmptyUrlTestAlertAndSaveCleanValues() {
        binding.btnSettings.performClick()
        // Cancel must close the dialog without saving.
        latestDialog().findViewById<Button>(R.id.btnCancel)!!.performClick()
        assertFalse(latestDialog().isShowing)

        binding.btnSettings.performClick()
        val dialog = latestDialog()
        val url = dialog.findViewById<EditText>(R.id.etServerUrl)!!
        assertEquals(prefs.serverUrl, url.text.toString())
        // A URL of only spaces counts as empty. Save shows a toast, keeps the dialog open and
        // leaves the default URL stored.
        url.setText("   ")
        dialog.findViewById<Button>(R.id.btnSave)!!.performClick()
        assertEquals("Introduce la URL del servidor", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertEquals(PrefsManager.DEFAULT_SERVER_URL, prefs.serverUrl)

        // El anfitrión necesita un sonido de alarma que reproducir
        val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Gives the shadow player a 1000 ms clip with no preparation delay, so playing the alarm
        // URI succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), ShadowMediaPlayer.MediaInfo(1000, 0))
        dialog.findViewById<Button>(R.id.btnTestAlert)!!.performClick()
        assertEquals("🔔 Sonido y vibración de prueba emitidos", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)

        url.setText(" https://nuevo.example/login/ ")
        dialog.findViewById<EditText>(R.id.etFamilyId)!!.setText("Familia_Garcia")
        // Clears the queued start, so that the assertion after Save sees the restart request.
        startedService()
        dialog.findViewById<Button>(R.id.btnSave)!!.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("https://nuevo.example", prefs.serverUrl)
        assertEquals("familia_garcia", prefs.familyId)
        assertEquals("com.telvotor.padres.RESTART_WEBSOCKET", startedService().action)
        // The dashboard URL is the server root with family_id and the ngrok-skip-browser-warning
        // flag.
        assertEquals("https://nuevo.example/?family_id=familia_garcia&ngrok-skip-browser-warning=true", web.lastLoadedUrl)
    }

    @Test
    fun logoutStopsServiceClearsSessionAndLoadsLogin() {
        CookieManager.getInstance().setCookie(prefs.serverUrl, "sesion=1")
        binding.btnLogout.performClick()
        // The logout confirmation must be accepted before anything is cleared.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work queued by the confirmation before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ParentBackgroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(CookieManager.getInstance().hasCookies())
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled())
        assertEquals("🔴 Desconectado (Sesión cerrada)", binding.tvStatus.text.toString())
        // The login page is built from the default URL, because this test never changed serverUrl.
        assertEquals("${PrefsManager.DEFAULT_SERVER_URL}/login", web.lastLoadedUrl)
    }

    @Test
    fun inPageNavigationHandsLinksToAppsFollowsLoadsAndGoesBack() {
        val client = web.webViewClient
        // Each of these must be taken from the WebView and opened by another app: an .apk ending
        // in any letter case, a /download/ path, a market: link.
        for (link in listOf("https://s.example/app.APK", "https://s.example/download/padres", "market://details?id=x")) {
            assertTrue(link, client.shouldOverrideUrlLoading(binding.webView, request(link)))
            assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)
        }
        // Ordinary pages return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(binding.webView, request("https://s.example/mapa")))
        // An intent: URL is parsed, so the started intent has the inner scheme and the target
        // package instead of the raw link.
        assertTrue(client.shouldOverrideUrlLoading(binding.webView, request("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end")))
        val scan = shadowOf(activity).nextStartedActivity
        assertEquals("zxing://scan/", scan.dataString)
        assertEquals("com.example.scan", scan.`package`)

        // Downloads are not saved in place; the URL is handed to another app through a view
        // intent.
        web.downloadListener.onDownloadStart("https://s.example/informe.pdf", "", "", "application/pdf", 0)
        assertEquals("https://s.example/informe.pdf", shadowOf(activity).nextStartedActivity.dataString)

        client.onPageStarted(binding.webView, "https://s.example/", null)
        assertEquals(View.VISIBLE, binding.progressBar.visibility)
        client.onPageFinished(binding.webView, "https://s.example/")
        assertEquals(View.GONE, binding.progressBar.visibility)

        // Back steps through WebView history first; with no history it moves the task to the back
        // instead of finishing the activity.
        web.setCanGoBack(true)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        // Sin app que abra el enlace, el WebView tampoco lo carga
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(binding.webView, request("market://details?id=x")))
    }

    /**
     * A main-frame GET request with a user gesture, built from only the URL under test.
     */
    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
