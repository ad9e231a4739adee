// Stand-in for the kiosk backend, a server that can't be had: the REST API of
// https://api.kiosk-service.example/api/v2/ (kiosks/login, kiosks/place-order,
// clients/respond-to-order) and the websocket of wss:socket.kiosk-service.example/ws/ (processOrder
// and kioskStatus in; payloadOffer, orderFailed and queueError out). MockWebServer serves both over
// TLS on 127.0.0.1:443; stubs/host/hosts (jdk.net.hosts.file) points the host names here, and
// trust() (run by BackendTrust before each Robolectric application, and by start()) makes their
// certificate and the trust store the JVM's javax.net.ssl.trustStore names.
package stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class KioskBackend(private val port: Int = 443) {

    data class Driver(
        val id: Int, val eta: Int, val phone: String, val license: String,
        val callSign: String, val taxiFirm: String
    )

    class Order(val id: Int, val fare: Int, val token: String) {
        @Volatile var driver: Driver? = null
        @Volatile var offeredAt = 0L
        @Volatile var cancelled = false
    }

    private class Kiosk(val password: String, val zoneId: Int)

    private val kiosks = ConcurrentHashMap<String, Kiosk>()
    /** api_token (also the socket's session-key) -> kiosk id */
    private val tokens = ConcurrentHashMap<String, String>()
    private val ids = AtomicInteger(1000)
    private val server = MockWebServer()

    /** Offered in this order: the first one not holding an order gets the next. */
    val drivers = CopyOnWriteArrayList(
        listOf(
            Driver(7, 4, "0700000007", "B-07-TXI", "T07", "City Cabs"),
            Driver(9, 6, "0700000009", "B-09-TXI", "T09", "City Cabs")
        )
    )
    /** Price of each fare type (order_fare_type 0, 1, 2). */
    var prices = listOf("2.59", "3.49", "4.99")
    /** A driver holds an offered order this long, or until it is cancelled. */
    @Volatile var holdMillis = 60_000L
    /** Server clock minus this machine's, sent in every reply's Date header. */
    @Volatile var clockOffsetMillis = 0L

    val orders = ConcurrentHashMap<Int, Order>()
    /** Every socket message the kiosks sent, as received. */
    val received = CopyOnWriteArrayList<JsonObject>()
    /** Ids of the orders cancelled through clients/respond-to-order. */
    val cancelled = CopyOnWriteArrayList<Int>()
    /** session-key of each websocket taken, in order. */
    val socketKeys = CopyOnWriteArrayList<String>()
    val sockets = CopyOnWriteArrayList<WebSocket>()

    fun addKiosk(id: String, password: String, zoneId: Int) {
        kiosks[id] = Kiosk(password, zoneId)
    }

    fun kioskStatuses() = received.filter { it.get("message")?.asString == "kioskStatus" }

    fun start(): KioskBackend {
        server.useHttps(certificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = dated(serve(request))
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() {
        dropSockets()
        server.shutdown()
    }

    /** Closes every open websocket from the server's side (going away). */
    fun dropSockets() {
        sockets.forEach { it.close(1001, "going away") }
        sockets.clear()
    }

    private fun serve(request: RecordedRequest): MockResponse {
        val token = request.getHeader("api-token") ?: ""
        val body = if (request.method == "POST")
            JsonParser.parseString(request.body.readUtf8()).asJsonObject else JsonObject()
        return when {
            request.path == "/ws/" -> upgrade(request.getHeader("session-key") ?: "")
            request.method != "POST" -> MockResponse().setResponseCode(404)
            request.path == "/api/v2/kiosks/login" -> login(body)
            !tokens.containsKey(token) -> reply(false, null, "invalid api-token").setResponseCode(401)
            request.path == "/api/v2/kiosks/place-order" -> placeOrder(body, token)
            request.path == "/api/v2/clients/respond-to-order" -> respond(body)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(body: JsonObject): MockResponse {
        val id = body.get("id")?.asString ?: ""
        val kiosk = kiosks[id]
        if (kiosk == null || kiosk.password != body.get("password")?.asString)
            return reply(false, null, "wrong id or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = id
        return reply(true, JsonObject().apply {
            addProperty("api_token", token)
            addProperty("zone_id", kiosk.zoneId)
        })
    }

    private fun placeOrder(body: JsonObject, token: String): MockResponse {
        val fare = body.get("order_fare_type")?.asInt ?: return reply(false, null, "no fare type")
        val order = Order(ids.incrementAndGet(), fare, token).also { orders[it.id] = it }
        return reply(true, JsonObject().apply {
            addProperty("order_id", order.id)
            addProperty("order_fare_type", order.fare)
        })
    }

    private fun respond(body: JsonObject): MockResponse {
        val order = orders[body.get("order_id")?.asInt ?: -1]
            ?: return reply(false, null, "unknown order")
        if ((body.get("response")?.asInt ?: 0) < 0) {
            order.cancelled = true
            cancelled += order.id
        }
        return reply(true, JsonObject())
    }

    private fun upgrade(key: String): MockResponse {
        if (!tokens.containsKey(key)) return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets += webSocket
                socketKeys += key
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JsonParser.parseString(text).asJsonObject
                received += message
                if (message.get("message")?.asString == "processOrder")
                    webSocket.send(processOrder(message.get("order_id")?.asString?.toIntOrNull(), key).toString())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets -= webSocket
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets -= webSocket
            }
        })
    }

    /** Offers the order to the first free driver; orderFailed when none is free. */
    @Synchronized
    private fun processOrder(id: Int?, token: String): JsonObject {
        val order = orders[id ?: -1]
        val reply = JsonObject().apply { addProperty("order_id", id) }
        if (order == null || order.token != token || order.cancelled)
            return reply.apply { addProperty("cmd", "queueError") }
        val now = System.currentTimeMillis()
        val driver = drivers.firstOrNull { d ->
            orders.values.none { it.driver == d && !it.cancelled && now - it.offeredAt < holdMillis }
        } ?: return reply.apply { addProperty("cmd", "orderFailed") }
        order.driver = driver
        order.offeredAt = now
        return reply.apply {
            addProperty("cmd", "payloadOffer")
            addProperty("driver_id", driver.id)
            addProperty("eta", driver.eta)
            addProperty("phone", driver.phone)
            addProperty("car_license_number", driver.license)
            addProperty("call_sign", driver.callSign)
            addProperty("taxi_firm", driver.taxiFirm)
            addProperty("price", prices.getOrElse(order.fare) { "" })
        }
    }

    private fun reply(status: Boolean, data: JsonObject?, error: String? = null): MockResponse {
        val json = JsonObject().apply {
            addProperty("status", status)
            add("data", data)
            add("errors", com.google.gson.JsonArray().apply { error?.let { add(it) } })
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
    }

    private fun dated(response: MockResponse): MockResponse {
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return response.setHeader("Date", format.format(Date(System.currentTimeMillis() + clockOffsetMillis)))
    }

    companion object {
        val hostNames = listOf("api.kiosk-service.example", "socket.kiosk-service.example")
        private const val ALIAS = "kiosk-backend"

        /**
         * Made once per run: the key and certificate go to a PKCS12 file that the JVM's
         * javax.net.ssl.trustStore then names; Robolectric's sandboxes read them back from it.
         */
        private val certificates: HandshakeCertificates by lazy {
            val path = System.getProperty("javax.net.ssl.trustStore") ?: ""
            val password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
            val store = KeyStore.getInstance("PKCS12")
            val held = if (File(path).name.startsWith(ALIAS)) {
                File(path).inputStream().use { store.load(it, password) }
                val certificate = store.getCertificate(ALIAS) as X509Certificate
                HeldCertificate(KeyPair(certificate.publicKey, store.getKey(ALIAS, password) as PrivateKey), certificate)
            } else {
                val held = HeldCertificate.Builder().commonName(hostNames[0])
                    .apply { hostNames.forEach { addSubjectAlternativeName(it) } }.build()
                val newPassword = UUID.randomUUID().toString()
                val file = File.createTempFile(ALIAS, ".p12").apply { deleteOnExit() }
                store.load(null, null)
                store.setKeyEntry(ALIAS, held.keyPair().private, newPassword.toCharArray(), arrayOf(held.certificate()))
                store.setCertificateEntry("$ALIAS-trusted", held.certificate())
                file.outputStream().use { store.store(it, newPassword.toCharArray()) }
                System.setProperty("javax.net.ssl.trustStore", file.path)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty("javax.net.ssl.trustStorePassword", newPassword)
                held
            }
            HandshakeCertificates.Builder().heldCertificate(held).build()
        }

        /** Names the trust store to the JVM; it must run before the app's first TLS use. */
        fun trust() {
            certificates
        }
    }
}
