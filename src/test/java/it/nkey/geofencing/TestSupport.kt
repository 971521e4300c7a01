package it.nkey.geofencing

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** The app's server inside a test, on 127.0.0.1: each path answers its set status and body; POST bodies are kept. */
class TestServer(vararg routes: Pair<String, Pair<Int, String>>) : AutoCloseable {
    val routes = mutableMapOf(*routes)
    val posted = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") posted.add(exchange.requestBody.readBytes().decodeToString())
            val (status, body) = this@TestServer.routes[exchange.requestURI.path] ?: (404 to "{}")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

const val TWO_ZONES = """[{"id": 7, "name": "Sede", "latitude": 45.0, "longitude": 9.0, "radius": 200},
    {"id": 8, "name": "Magazzino", "latitude": 45.5, "longitude": 9.5, "radius": 300}]"""

/** Runs the main looper until [condition] holds: the app's network calls end on worker threads. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
    }
}
