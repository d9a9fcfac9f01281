// Sustituto del servidor de vigilancia familiar, que no se puede tener aquí: un MockWebServer de okhttp
// con solo lo que llama la app (el WebSocket de la familia, /api/app-versions y la autorización de
// acompañante seguro). Arrancado a mano, cada línea de la entrada estándar se envía a las apps conectadas.
package stubs

import java.io.File
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

class MonitoringServer(var appVersions: String) {

    val server = MockWebServer()
    val authorizations = CopyOnWriteArrayList<JSONObject>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                val device = Regex("/api/devices/([^/]+)/safe-companion").matchEntire(path)
                return when {
                    path.startsWith("/api/ws/family/") -> MockResponse().withWebSocketUpgrade(socketListener)
                    path == "/api/app-versions" -> MockResponse().setBody(appVersions)
                    device != null && request.method == "POST" -> {
                        val authorization = JSONObject(request.body.readUtf8())
                            .put("device", URLDecoder.decode(device.groupValues[1], "UTF-8"))
                        authorizations += authorization
                        println("Autorización de acompañante: $authorization")
                        MockResponse()
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }

    val url: String get() = server.url("/").toString().removeSuffix("/")

    // Envía el mensaje a cada app conectada; devuelve a cuántas
    fun send(message: String) = sockets.count { it.send(message) }

    // Cierra desde el servidor el enlace de cada app, como en una caída o un reinicio del servidor
    fun dropConnections() = sockets.forEach { it.close(1001, "Servidor reiniciado") }
}

fun main() {
    val stub = MonitoringServer(File("stubs/app-versions.json").readText())
    stub.server.start(System.getProperty("port", "8080").toInt())
    println("Servidor sustituto en ${stub.url}: cada línea escrita se envía a las apps conectadas")
    generateSequence(::readLine).forEach { println("Enviado a ${stub.send(it)} app(s)") }
    stub.server.shutdown()
}
