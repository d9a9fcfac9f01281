/*
 * Runs as a foreground service that keeps one WebSocket to the server open and reconnects after
 * any loss. It turns each JSON message into broadcasts limited to this package, and, if the
 * preferences allow it, into a system notification. onCreate must run first because it creates the
 * channels, calls startForeground and sets prefs, which connect reads. Every OkHttp callback is
 * posted to the main thread through onMain, so webSocket, nextNotificationId and the reconnect
 * timer are only touched there. A closed or failed link goes to linkLost, which calls connect
 * again after RECONNECT_DELAY_MS.
 */
package com.telvotor.padres

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONException
import org.json.JSONObject

// Servicio en primer plano: mantiene el WebSocket con el servidor y avisa a MainActivity
// del estado de la conexión, de las alertas y de las actualizaciones
class ParentBackgroundService : Service() {

    /**
     * Set in onCreate; connect reads webSocketUrl from it on every attempt, so changed settings
     * take effect at the next connect.
     */
    private lateinit var prefs: PrefsManager
    /**
     * One client is shared by every reconnect attempt.
     */
    private val client = OkHttpClient()
    /**
     * Runs on the main looper, so listener callbacks and the reconnect timer never run at the same
     * time as onStartCommand or onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null means no usable link, which lets onStartCommand connect; onMain compares callbacks
     * against this reference to drop those from a replaced socket.
     */
    private var webSocket: WebSocket? = null
    /**
     * Starts at 2 so alert notifications never reuse the foreground notification's id 1, and grows
     * by one per alert so alerts do not replace each other.
     */
    private var nextNotificationId = NOTIFICATION_ID + 1
    /**
     * A single Runnable instance, so that removeCallbacks in connect can cancel a reconnect that
     * is still pending.
     */
    private val reconnect = Runnable { connect() }

    override fun onCreate() {
        super.onCreate()
        prefs = PrefsManager(this)
        // Notification channels exist only from API 26; below that, NotificationCompat ignores the
        // channel ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannels(listOf(
                NotificationChannel(CHANNEL_STATUS, getString(R.string.notification_channel_status), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHANNEL_SOS, getString(R.string.notification_channel_sos), NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_GEOFENCES, getString(R.string.notification_channel_geofences), NotificationManager.IMPORTANCE_DEFAULT)
            ))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(R.string.notification_service_title))
            .setContentText(getString(R.string.notification_service_text))
            .setOngoing(true)
            .build()
        // The service must be promoted soon after ContextCompat.startForegroundService, which both
        // start and restartWebSocket use.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Conectar si no hay enlace, o de nuevo con los ajustes actuales si se pide reiniciar
        if (webSocket == null || intent?.action == ACTION_RESTART) connect()
        // With START_STICKY the system may recreate the service with a null intent; webSocket is
        // then null, so the service connects again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Drops a pending reconnect so that connect cannot run after the service is destroyed.
        handler.removeCallbacksAndMessages(null)
        webSocket?.close(1000, null)
        // With the field null, any callback that the close still triggers fails the identity check
        // in onMain and is ignored.
        webSocket = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun connect() {
        // Prevents a double connection when a restart arrives while a delayed reconnect is queued.
        handler.removeCallbacks(reconnect)
        webSocket?.cancel()
        sendStatus(R.string.status_connecting)
        // Una URL de servidor mal escrita en los ajustes no debe tumbar el servicio
        val request = try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL, such as one
            // containing a space. linkLost then retries every 5 s with the same setting until a
            // restart brings new settings.
            Request.Builder().url(prefs.webSocketUrl).build()
        } catch (e: IllegalArgumentException) {
            return linkLost()
        }
        // The connection opens asynchronously; the listener methods are called on OkHttp threads.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) =
                onMain(webSocket) { sendStatus(R.string.status_connected) }

            override fun onMessage(webSocket: WebSocket, text: String) =
                onMain(webSocket) { handleMessage(text) }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close frame, so that the close handshake finishes and
                // onClosed follows. This touches only the socket passed in, so it does not need
                // the main thread.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                onMain(webSocket) { linkLost() }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                onMain(webSocket) { linkLost() }
        })
    }

    // Los avisos de OkHttp pasan al hilo principal; los de un enlace ya sustituido se ignoran
    private fun onMain(socket: WebSocket, action: () -> Unit) {
        // A socket replaced by connect, or cleared by linkLost or onDestroy, no longer matches, so
        // its late events cannot mark the new link as lost.
        handler.post { if (socket === webSocket) action() }
    }

    /**
     * For example, after a server drop: onClosed, then a disconnected status, then connect after
     * 5000 ms. The loop repeats while the server stays unreachable.
     */
    private fun linkLost() {
        webSocket = null
        sendStatus(R.string.status_disconnected)
        handler.postDelayed(reconnect, RECONNECT_DELAY_MS)
    }

    private fun handleMessage(text: String) {
        val json = try {
            JSONObject(text)
        } catch (e: JSONException) {
            // A message that is not a JSON object is dropped without any broadcast or
            // notification.
            return
        }
        // A missing type gives an empty string, which falls through to the alert branch and the
        // geofences channel.
        val type = json.optString("type")
        // With a null fallback, a missing key gives null, so the extra is null rather than an
        // empty string.
        val title = json.optString("title", null)
        val message = json.optString("message", null)

        // Update messages only reach MainActivity; they never raise a notification.
        if (type == "update_available") {
            broadcast(Intent(ACTION_UPDATE_AVAILABLE)
                .putExtra("extra_title", title)
                .putExtra("extra_message", message)
                .putExtra("extra_download_url", json.optString("download_url", null)))
            return
        }

        // Every other type is broadcast first, including route_dismissed, so the banner can react
        // even when the notification is suppressed below.
        broadcast(Intent(ACTION_ALERT_RECEIVED)
            .putExtra("extra_type", type)
            .putExtra("extra_title", title)
            .putExtra("extra_message", message)
            .putExtra("extra_icon", json.optString("icon", null))
            .putExtra("device_id", json.optString("device_id", null)))

        // Notificación según las preferencias; route_dismissed solo oculta el banner
        val channel = when {
            // These returns leave handleMessage, so route_dismissed and alerts the user has
            // switched off end after the broadcast.
            type == "route_dismissed" -> return
            type == "sos" -> if (prefs.notifySos) CHANNEL_SOS else return
            else -> if (prefs.notifyGeofences) CHANNEL_GEOFENCES else return
        }
        // Auto-cancel removes the alert when tapped; the title and message can be null when the
        // JSON lacks them.
        val notification = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(nextNotificationId++, notification)
    }

    /**
     * The string is resolved here, so the receiver gets the display text rather than a resource
     * id.
     */
    private fun sendStatus(resId: Int) = broadcast(Intent(ACTION_STATUS_CHANGE).putExtra("extra_status", getString(resId)))

    // Con el paquete de la app, para que llegue al receptor no exportado de MainActivity
    private fun broadcast(intent: Intent) = sendBroadcast(intent.setPackage(packageName))

    /**
     * The channel ids are public so that tests can filter notifications by channel. The actions
     * are private, so receivers elsewhere must repeat these exact strings.
     */
    companion object {
        const val CHANNEL_STATUS = "status"
        const val CHANNEL_SOS = "sos"
        const val CHANNEL_GEOFENCES = "geofences"
        private const val ACTION_STATUS_CHANGE = "com.telvotor.padres.STATUS_CHANGE"
        private const val ACTION_ALERT_RECEIVED = "com.telvotor.padres.ALERT_RECEIVED"
        private const val ACTION_UPDATE_AVAILABLE = "com.telvotor.padres.UPDATE_AVAILABLE"
        private const val ACTION_RESTART = "com.telvotor.padres.RESTART_WEBSOCKET"
        private const val NOTIFICATION_ID = 1
        // The tests advance the main looper clock by this amount to trigger the reconnect.
        private const val RECONNECT_DELAY_MS = 5000L

        // If the service is already running, this only reaches onStartCommand, which connects only
        // when there is no link.
        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, ParentBackgroundService::class.java))

        // Reconecta al momento con la configuración que haya entonces
        fun restartWebSocket(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, ParentBackgroundService::class.java).setAction(ACTION_RESTART))
    }
}
