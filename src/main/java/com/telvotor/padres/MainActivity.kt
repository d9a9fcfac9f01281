/*
 * Hosts the parents' web dashboard in a WebView and shows alert, status and update banners from
 * broadcasts sent by ParentBackgroundService. onCreate must set up the binding, toolbar and
 * WebView before it starts the service, registers the receiver and loads the dashboard, so
 * broadcast handlers always find an initialized binding. PrefsManager is the shared source of the
 * server URL, dashboard URL, family id and stored tracker version, and it is read again on every
 * use. Saving settings therefore changes the next request, reload and WebSocket restart. Network
 * work runs off the main thread and sends its results back through runOnUiThread or
 * withContext(Dispatchers.Main).
 */
package com.telvotor.padres

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.lifecycle.lifecycleScope

import com.telvotor.padres.databinding.ActivityMainBinding
import com.telvotor.padres.databinding.DialogSettingsBinding
import com.telvotor.padres.databinding.DialogSharePcBinding

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is attached or the receiver is registered, so every
     * callback in this class can use it without a check.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Read on each access instead of caching its values, so URLs built later pick up whatever the
     * settings dialog last saved.
     */
    private lateinit var prefs: PrefsManager

    /**
     * Set by showUpdateBanner, and may be null when the update broadcast had no download URL. The
     * apply button then falls back to serverUrl/download/padres.
     */
    private var pendingUpdateUrl: String? = null

    // Solicitud de permisos de notificaciones y ubicación
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.POST_NOTIFICATIONS] == true) {
            // Comparing with == true treats a missing key as not granted. On Android versions
            // before 13, POST_NOTIFICATIONS is never requested and so never produces this toast.
            Toast.makeText(this, "Notificaciones activadas para alertas de seguridad", Toast.LENGTH_SHORT).show()
        }
        // Only the fine-location result produces a message; the coarse-location result requested
        // with it is not checked.
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            Toast.makeText(this, "Ubicación de padres activada para filtro de cercanía", Toast.LENGTH_SHORT).show()
        }
    }

    // Receptor local para escuchar avisos del servicio en segundo plano
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is ignored. Action strings must match those added to the filter in
            // onCreate; any other action falls through the when with no effect.
            intent ?: return
            when (intent.action) {
                "com.telvotor.padres.STATUS_CHANGE" -> {
                    // A missing status extra becomes an empty string, which blanks the status line
                    // instead of keeping the old text.
                    val status = intent.getStringExtra("extra_status") ?: ""
                    binding.tvStatus.text = status
                }
                "com.telvotor.padres.ALERT_RECEIVED" -> {
                    val type = intent.getStringExtra("extra_type") ?: ""
                    val title = intent.getStringExtra("extra_title") ?: ""
                    val msg = intent.getStringExtra("extra_message") ?: ""
                    // The alert icon defaults to the siren emoji when the sender leaves it out.
                    val icon = intent.getStringExtra("extra_icon") ?: "🚨"
                    val deviceId = intent.getStringExtra("device_id")

                    // "route_dismissed" hides the banner instead of showing one. Every other type,
                    // including unknown ones, goes to showAlertBanner, where unlisted types get
                    // the blue colour.
                    if (type == "route_dismissed") {
                        binding.cardAlertBanner.visibility = View.GONE
                    } else {
                        showAlertBanner(type, title, msg, icon, deviceId)
                    }
                }
                "com.telvotor.padres.UPDATE_AVAILABLE" -> {
                    val title = intent.getStringExtra("extra_title") ?: "Actualización Disponible"
                    val msg = intent.getStringExtra("extra_message") ?: ""
                    // May be null; showUpdateBanner stores it as it is, and the apply button
                    // handles the fallback.
                    val url = intent.getStringExtra("extra_download_url")
                    showUpdateBanner(title, msg, url)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflation must come before setContentView and before any helper below, since all of them
        // reach views through binding.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = PrefsManager(this)

        setupToolbarActions()
        // WebView settings and clients are installed here so they are already active when
        // loadDashboard issues the first request at the end of onCreate.
        setupWebView()

        // 1. Solicitar permisos de localización y notificaciones
        requestRequiredPermissions()

        // 2. Lanzar el servicio en segundo plano
        ParentBackgroundService.start(this)

        // 3. Registrar el BroadcastReceiver local seguro para Android 13+ (RECEIVER_NOT_EXPORTED)
        val filter = IntentFilter().apply {
            addAction("com.telvotor.padres.STATUS_CHANGE")
            addAction("com.telvotor.padres.ALERT_RECEIVED")
            addAction("com.telvotor.padres.UPDATE_AVAILABLE")
        }
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(serviceReceiver, filter)
        }

        // Loaded last, after permissions are requested and the service is started.
        loadDashboard()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the first update check happens at launch.
        // Each return to the foreground checks again and can bring back a banner the user closed.
        checkAppUpdates()
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver is not registered; that exception is swallowed
        // here.
        try {
            unregisterReceiver(serviceReceiver)
        } catch (e: Exception) {
            // Ignorar si ya estaba cerrado
        }
    }

    private fun setupToolbarActions() {
        binding.btnRefresh.setOnClickListener {
            // clearCache(true) also drops the disk cache, so the reload fetches fresh content from
            // the server.
            binding.webView.clearCache(true)
            binding.webView.reload()
            // Restarts the service's WebSocket along with the page, so a manual refresh also
            // renews the live alert channel.
            ParentBackgroundService.restartWebSocket(this) // Fuerza la reconexión del WebSocket
            checkAppUpdates()
            Toast.makeText(this, "Actualizando mapa y reconectando...", Toast.LENGTH_SHORT).show()
        }

        binding.btnSharePc.setOnClickListener {
            showSharePcDialog()
        }

        binding.btnSettings.setOnClickListener {
            showSettingsDialog()
        }

        binding.btnLogout.setOnClickListener {
            confirmLogout()
        }

        binding.btnCloseAlert.setOnClickListener {
            binding.cardAlertBanner.visibility = View.GONE
        }

        binding.btnCloseUpdate.setOnClickListener {
            binding.cardUpdateBanner.visibility = View.GONE
        }

        binding.btnApplyUpdate.setOnClickListener {
            // Uses the URL from the last update banner, or a default built from the server URL
            // when none was given.
            val url = pendingUpdateUrl ?: "${prefs.serverUrl}/download/padres"
            try {
                // ACTION_VIEW hands the URL to whatever app handles it, usually a browser. If no
                // app handles it, the exception is shown in the error toast.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                Toast.makeText(this, "Descargando instalador...", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupWebView() {
        val webSettings: WebSettings = binding.webView.settings
        // JavaScript, DOM storage and database storage are enabled; performLogout later wipes this
        // stored data with WebStorage.deleteAllData.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        // Lets the page start audio or video without a tap first.
        webSettings.mediaPlaybackRequiresUserGesture = false
        
        // Configuración responsiva para pantalla táctil móvil (Mobile optimized)
        webSettings.useWideViewPort = false
        // With wide viewport and overview mode off, the page is laid out at the device width. Zoom
        // is disabled both by gesture and by on-screen controls.
        webSettings.loadWithOverviewMode = false
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        // LOAD_DEFAULT follows HTTP cache headers; the refresh button is the only place the cache
        // is cleared outside logout.
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // Habilitar descargas delegadas al navegador real
        binding.webView.setDownloadListener { url, _, _, _, _ ->
            try {
                // Only the URL is used; user agent, content disposition, MIME type and length are
                // ignored, and the browser does the download.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                Toast.makeText(this, "Iniciando descarga en el navegador...", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, "Error al descargar: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }

        binding.webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself; returning true means the link
            // was handled here or deliberately dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request without a URL is left to the WebView.
                val uri = request?.url ?: return false
                val urlStr = uri.toString()

                // Delegar enlaces de APK, descargas y tiendas a otras aplicaciones del sistema
                if (urlStr.endsWith(".apk", ignoreCase = true) || 
                    urlStr.contains("/download/") || 
                    urlStr.startsWith("market://") ||
                    urlStr.startsWith("intent://")) {
                    try {
                        // Los enlaces intent:// llevan la intención dentro: se abre con categoría navegable, sin componente fijo
                        val intent = if (urlStr.startsWith("intent://")) Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME)
                            .apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null }
                        else Intent(Intent.ACTION_VIEW, uri)
                        // On success the WebView does not navigate, so the dashboard stays on
                        // screen.
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        // For http(s) links that match, a failed launch falls through to return
                        // false, and the WebView then tries to load the link itself.
                        e.printStackTrace()
                        // El WebView no sabe cargar market:// ni intent://: no mostrar una página de error
                        if (urlStr.startsWith("market://") || urlStr.startsWith("intent://")) return true
                    }
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The progress bar is shown at every page start and hidden again by
                // onPageFinished, onReceivedError or progress reaching 100.
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressBar.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Called for any failing resource, subresources included, so the bar can be hidden
                // while the main page is still loading.
                binding.progressBar.visibility = View.GONE
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // newProgress runs from 0 to 100. The bar is also hidden at 100, in case
                // onPageFinished comes later or not at all.
                binding.progressBar.progress = newProgress
                if (newProgress >= 100) {
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    // Cargar el dashboard web desde el servidor
    private fun loadDashboard() {
        // The dashboard URL comes from PrefsManager, so it follows the saved server and family
        // settings.
        val dashboardUrl = prefs.dashboardUrl
        binding.webView.loadUrl(dashboardUrl)
    }

    // Mostrar banner de emergencia/desvío con botón de acompañante seguro
    private fun showAlertBanner(type: String, title: String, message: String, icon: String, deviceId: String? = null) {
        // Texts are overwritten in place; a new alert replaces the one on screen, since there is
        // only one banner.
        binding.tvAlertIcon.text = icon
        binding.tvAlertTitle.text = title
        binding.tvAlertMessage.text = message

        // Asignar color según severidad de la alerta
        when {
            // Order matters: "route_vehicle" is tested before the "route_" prefix, so it is red,
            // while another type such as "route_other" is amber. "sos" is red and any other type
            // is blue.
            type == "sos" || type == "route_vehicle" -> {
                binding.cardAlertBanner.setCardBackgroundColor("#DC2626".toColorInt()) // Rojo crítico
            }
            type.startsWith("route_") -> {
                binding.cardAlertBanner.setCardBackgroundColor("#D97706".toColorInt()) // Ámbar alerta
            }
            else -> {
                binding.cardAlertBanner.setCardBackgroundColor("#0284C7".toColorInt()) // Azul informativo
            }
        }

        // Lógica del botón de "Autorizar acompañante de confianza" para vehículos
        if (type == "route_vehicle" && deviceId != null && deviceId.isNotBlank()) {
            // The listener is replaced on every alert, so the button always acts on the latest
            // deviceId. In the else branch the button is hidden, so it does not carry over from an
            // earlier vehicle alert.
            binding.btnSafeCompanion.visibility = View.VISIBLE
            binding.btnSafeCompanion.setOnClickListener {
                authorizeSafeCompanion(deviceId)
            }
        } else {
            binding.btnSafeCompanion.visibility = View.GONE
        }

        // The banner is made visible last, after its text, colour and button are all set.
        binding.cardAlertBanner.visibility = View.VISIBLE
    }

    // Autorizar compañero seguro de conducción en el servidor de Vigía
    private fun authorizeSafeCompanion(deviceId: String) {
        // Runs on the IO dispatcher in lifecycleScope, so the coroutine is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val serverUrl = prefs.serverUrl.trimEnd('/')
                // URLEncoder makes the id fit into one path segment, for example "a/b" becomes
                // "a%2Fb" and a space becomes "+".
                val endpoint = "$serverUrl/api/devices/${URLEncoder.encode(deviceId, "UTF-8")}/safe-companion"
                val url = URL(endpoint)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                // Connect and read each time out after 8 seconds. A timeout throws and ends in the
                // "Error de conexión" toast.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("X-Telvotor-Key", "YOUR_TELVOTOR_API_KEY")
                conn.setRequestProperty("ngrok-skip-browser-warning", "true")

                // Fixed JSON body; its 45 minutes is the same figure shown in the success toast.
                val postData = """{"minutes":45,"note":"Autorizado desde app Padres","authorized_by":"Padre/Madre"}"""
                conn.outputStream.use { fos ->
                    fos.write(postData.toByteArray(Charsets.UTF_8))
                }

                // Reading responseCode sends the request and waits for the status; the response
                // body is never read.
                val responseCode = conn.responseCode
                conn.disconnect()

                withContext(Dispatchers.Main) {
                    // Any 2xx status counts as success and hides the alert banner. Any other
                    // status keeps the banner and shows the code, for example 403.
                    if (responseCode in 200..299) {
                        Toast.makeText(
                            this@MainActivity,
                            "🛡️ Trayecto en vehículo autorizado para $deviceId (45 min)",
                            Toast.LENGTH_LONG
                        ).show()
                        // Ocultar el banner tras confirmar
                        binding.cardAlertBanner.visibility = View.GONE
                    } else {
                        Toast.makeText(
                            this@MainActivity,
                            "Error al autorizar compañía ($responseCode)",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Any failure (a malformed URL, DNS, a timeout or an I/O error) is reported on the
                // main thread with the exception message.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Error de conexión: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on both paths, so the connection is released even when an exception is
                // thrown before the explicit disconnect.
                conn?.disconnect()
            }
        }
    }

    // Mostrar banner de actualización disponible
    private fun showUpdateBanner(title: String, message: String, downloadUrl: String?) {
        // Each call overwrites the stored URL, so the apply button always uses the last banner
        // shown.
        pendingUpdateUrl = downloadUrl
        binding.tvUpdateTitle.text = title
        binding.tvUpdateMessage.text = message
        binding.cardUpdateBanner.visibility = View.VISIBLE
    }

    // Diálogo Compartir Enlace con el PC (WhatsApp / Copiar al portapapeles)
    private fun showSharePcDialog() {
        // A new binding and dialog are created on every tap, so the URL shown is the one saved at
        // that moment.
        val dialogBinding = DialogSharePcBinding.inflate(LayoutInflater.from(this))
        val dashboardUrl = prefs.dashboardUrl
        dialogBinding.tvPcUrl.text = dashboardUrl

        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .create()

        dialogBinding.btnCopyPcLink.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clipboard gets the plain URL, labelled "Vigía Web PC".
            val clip = ClipData.newPlainText("Vigía Web PC", dashboardUrl)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "📋 Enlace copiado al portapapeles", Toast.LENGTH_SHORT).show()
        }

        dialogBinding.btnShareWhatsApp.setOnClickListener {
            try {
                // Plain-text ACTION_SEND sent through a chooser, so any app that accepts text can
                // receive it, not only WhatsApp.
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "Vigía - Sesión para Ordenador")
                    putExtra(Intent.EXTRA_TEXT, "Acceso al mapa y panel de control de Vigía en el ordenador:\n$dashboardUrl")
                }
                startActivity(Intent.createChooser(sendIntent, "Compartir enlace para PC"))
            } catch (e: Exception) {
                Toast.makeText(this, "No se pudo compartir: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        dialogBinding.btnClosePcDialog.setOnClickListener {
            // Only this button dismisses the dialog from inside; copying and sharing leave it
            // open.
            dialog.dismiss()
        }

        dialog.show()
    }

    // Comprobador directo de actualizaciones por red HTTP
    private fun checkAppUpdates() {
        // Uses a plain Thread instead of lifecycleScope, so it keeps running if the activity is
        // destroyed. UI updates go through runOnUiThread.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val serverUrl = prefs.serverUrl.trim().removeSuffix("/")
                val urlStr = "$serverUrl/api/app-versions"
                connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    setRequestProperty("X-Telvotor-Key", "YOUR_TELVOTOR_API_KEY")
                    setRequestProperty("ngrok-skip-browser-warning", "true")
                }

                // Any status other than 200 ends the check silently. So does invalid JSON, because
                // JSONObject throws into the silent catch.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)

                    // optJSONObject returns null for a missing section, and that section is then
                    // skipped.
                    val padresInfo = json.optJSONObject("padres")
                    val trackerInfo = json.optJSONObject("tracker")

                    val currentPackageInfo = try {
                        packageManager.getPackageInfo(packageName, 0)
                    } catch (e: Exception) {
                        null
                    }
                    // If the package info cannot be read, the installed version is taken as 1.
                    @Suppress("DEPRECATION")
                    val currentVersionCode = currentPackageInfo?.versionCode ?: 1

                    if (padresInfo != null) {
                        // A missing version_code defaults to 1. For example, remote 5 against
                        // installed 4 shows the banner, while remote 4 against installed 4 does
                        // not.
                        val remoteCode = padresInfo.optInt("version_code", 1)
                        val remoteName = padresInfo.optString("version_name", "1.1")
                        val notes = padresInfo.optString("changelog", "Mejoras del sistema")
                        val url = padresInfo.optString("download_url", "$serverUrl/download/padres")

                        // The parent-app update takes priority: return@Thread skips the tracker
                        // check, so only one update banner is set per check.
                        if (remoteCode > currentVersionCode) {
                            runOnUiThread {
                                showUpdateBanner("Vigía Padres v$remoteName disponible", notes, url)
                            }
                            return@Thread
                        }
                    }

                    if (trackerInfo != null) {
                        val remoteCode = trackerInfo.optInt("version_code", 1)
                        val remoteName = trackerInfo.optString("version_name", "1.1")
                        val notes = trackerInfo.optString("changelog", "Mejoras del sistema")
                        val url = trackerInfo.optString("download_url", "$serverUrl/download/tracker")

                        // The tracker version is the one stored in prefs, since the child's app is
                        // not installed on this device. For example, remote 3 against a stored 2
                        // shows the banner.
                        val currentTrackerVersion = prefs.lastKnownTrackerVersion
                        if (remoteCode > currentTrackerVersion) {
                            runOnUiThread {
                                showUpdateBanner("App de tu hijo v$remoteName disponible", notes, url)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Falla silenciosa
            } finally {
                // The connection is released on every path, and any error while disconnecting is
                // ignored.
                try { connection?.disconnect() } catch (_: Exception) {}
            }
        }.start()
    }

    // Diálogo ajustes de configuración rápida
    private fun showSettingsDialog() {
        val dialogBinding = DialogSettingsBinding.inflate(LayoutInflater.from(this))
        // Fields are prefilled with the current values, so saving without edits keeps them.
        dialogBinding.etServerUrl.setText(prefs.serverUrl)
        dialogBinding.etFamilyId.setText(prefs.familyId)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .create()

        dialogBinding.btnTestAlert.setOnClickListener {
            // Emitir sonido de alarma (o de notificación si no hay) y vibración de prueba
            try {
                // Falls back to the notification sound when no alarm sound is set. Any failure
                // while playing the sound or vibrating is printed and does not stop the toast.
                val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                val r = RingtoneManager.getRingtone(applicationContext, alarm ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                r.play()

                @Suppress("DEPRECATION")
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                @Suppress("DEPRECATION")
                vibrator?.vibrate(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Shown even if the sound or vibration failed.
            Toast.makeText(this, "🔔 Sonido y vibración de prueba emitidos", Toast.LENGTH_SHORT).show()
        }

        dialogBinding.btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialogBinding.btnSave.setOnClickListener {
            // Both inputs are trimmed before validation, so an input of only spaces counts as
            // blank.
            val newUrl = dialogBinding.etServerUrl.text.toString().trim()
            val newFamily = dialogBinding.etFamilyId.text.toString().trim()

            // A blank URL is rejected, and the dialog stays open for correction.
            if (newUrl.isBlank()) {
                Toast.makeText(this, "Introduce la URL del servidor", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            prefs.serverUrl = newUrl
            // A blank family id keeps the previous one, so the id cannot be cleared from this
            // dialog.
            if (newFamily.isNotBlank()) {
                prefs.familyId = newFamily
            }

            // The new values are saved before the WebSocket restart and the reload below, so both
            // use them.
            dialog.dismiss()
            Toast.makeText(this, "Configuración guardada", Toast.LENGTH_SHORT).show()
            
            // Reiniciar el WebSocket con la nueva configuración
            ParentBackgroundService.restartWebSocket(this)

            // Recargar dashboard
            loadDashboard()
        }

        dialog.show()
    }

    // Confirmar cierre de sesión
    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("Cerrar Sesión")
            .setMessage("¿Estás seguro de que deseas cerrar sesión? Se detendrá el servicio de vigilancia en segundo plano.")
            .setPositiveButton("Cerrar Sesión") { dialog, _ ->
                dialog.dismiss()
                // Runs only after the user confirms in this dialog.
                performLogout()
            }
            .setNegativeButton("Cancelar") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Stops the service, wipes cookies, web storage, cache and history, then loads the login page.
     * The activity stays open.
     */
    private fun performLogout() {
        // Detener el servicio en segundo plano
        stopService(Intent(this, ParentBackgroundService::class.java))

        // Borrar cookies y persistencia del WebView
        val cookieManager = CookieManager.getInstance()
        // Cookie removal is asynchronous with no callback; flush writes the cookie store to disk.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()

        // Clears localStorage and similar data for all origins, so the dashboard's stored session
        // is gone too.
        WebStorage.getInstance().deleteAllData()
        binding.webView.clearCache(true)
        binding.webView.clearHistory()

        // Mostrar estado desconectado
        binding.tvStatus.text = "🔴 Desconectado (Sesión cerrada)"
        // Sets the status line directly, since the stopped service no longer sends status
        // broadcasts.
        Toast.makeText(this, "Sesión cerrada correctamente", Toast.LENGTH_SHORT).show()

        // Cargar la página de login
        val loginUrl = "${prefs.serverUrl}/login"
        // Built from serverUrl as stored, without trimming a trailing slash.
        binding.webView.loadUrl(loginUrl)
    }

    // Solicitar permisos de ubicación y notificaciones que falten
    private fun requestRequiredPermissions() {
        // Only permissions not yet granted are collected, so the system dialog appears only for
        // missing ones.
        val permissionsToRequest = mutableListOf<String>()

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Fine and coarse location are requested together whenever fine location is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (permissionsToRequest.isNotEmpty()) {
            // The results arrive in permissionLauncher's callback at the top of the class.
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the WebView history. At the first page the task goes to the background
        // instead of finishing, so the activity and its receiver stay alive.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            moveTaskToBack(true)
        }
    }
}
