/*
 * Runs the whole app inside Robolectric against a live server and prints what the main screen
 * shows. It sets the server URL, builds MainActivity and starts the service with the intent the
 * activity asked for. It then polls the main looper for a set number of seconds, printing a line
 * only when the visible status or banners change.
 */
package com.telvotor.padres

import android.os.Looper
import android.view.View

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

// Arranque de la app en su anfitrión (Robolectric), no es una prueba: la ejecuta el comando del README
// (-Dtest=AppStart) y muestra la línea de estado y los banners cuando cambian
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The server comes from the JVM property server; the default is a local server on port
        // 8080.
        PrefsManager(app).serverUrl = System.getProperty("server", "http://localhost:8080")
        // setup() runs the activity through create, start and resume, so its start request for the
        // service is already queued.
        val binding = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
        // Android arranca el servicio que pide MainActivity
        Robolectric.buildService(ParentBackgroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        // The run length in seconds comes from the property seconds, default 30; a value that is
        // not a number throws here.
        val end = System.currentTimeMillis() + 1000L * System.getProperty("seconds", "30").toInt()
        var shown = ""
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock by 100 ms per pass, so delayed tasks such as the 5 s
            // reconnect also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val screen = listOfNotNull(
                "Estado: ${binding.tvStatus.text}",
                "Alerta: ${binding.tvAlertIcon.text} ${binding.tvAlertTitle.text}: ${binding.tvAlertMessage.text}"
                    .takeIf { binding.cardAlertBanner.visibility == View.VISIBLE },
                "Actualización: ${binding.tvUpdateTitle.text}: ${binding.tvUpdateMessage.text}"
                    .takeIf { binding.cardUpdateBanner.visibility == View.VISIBLE }
            ).joinToString(" | ")
            // Prints only on change, so a steady screen produces one line.
            if (screen != shown) println(screen.also { shown = it })
            Thread.sleep(100)
        }
    }
}
