package stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

/**
 * Stands in for the servers the app talks to, which cannot be had here:
 * - the app's delivery backend: every call of the Retrofit interfaces in idelivery/ (paths under deliveryService/ and
 *   vehicleService/) and the GPS upload of LocationService (POST of its XML to
 *   gpsService/saveLocations, answered with the plain text "S");
 * - the two Google web services the app asks: maps/api/geocode/json (the place name of a position:
 *   the nearest named place of data.json) and maps/api/directions/json (the road distance and time
 *   of a leg: the great-circle distance times 1.3, driven at 30 km/h).
 * It listens on 127.0.0.1 only. State lives in memory (StubState), seeded from data.json beside this
 * file; every answer is computed from that state.
 *
 * Every request carries the headers pvtToken (the private token got at sign-in) and pushKey; the
 * token check (verifyDeliveryVehicleToken) also carries tokenNo, the token the user typed. Every
 * deliveryService call but the token check answers {"status":"E","errorcode":"0002"} to an unknown
 * pvtToken.
 *
 * Sign-in answers expired "Y" and plan "basic"; only a test's own call on this object (setExpired,
 * setPlan) makes one vehicle answer otherwise.
 */
class DeliveryStubServer(port: Int = 0) {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    //the port really bound (a free one when 0 was asked)
    val port: Int = server.address.port

    private val state = StubState(
        DeliveryStubServer::class.java.getResourceAsStream("/data.json")!!.use {
            gson.fromJson(InputStreamReader(it, Charsets.UTF_8), Map::class.java) as Map<String, Any?>
        })

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    //Test-only calls
    //Lets the vehicle of a sign-in token answer otherwise on the expiry gate ("Y" or "N")
    fun setExpired(token: String, expired: String) = synchronized(state) { state.vehicle(token).expired = expired }

    //Lets the vehicle of a sign-in token answer another plan ("basic", "premium", ...)
    fun setPlan(token: String, plan: String) = synchronized(state) { state.vehicle(token).plan = plan }

    //Publishes another app version; forced answers keyTag2 "Y"
    fun setVersion(version: String, forced: Boolean) = synchronized(state) {
        state.version = version
        state.forced = forced
    }

    //Dispatch deletes a task: later calls on it answer "TD"
    fun deleteTask(taskId: String) = synchronized(state) { state.tasks.first { it.id == taskId }.deleted = true }

    //The GPS points received so far, each as its XML tags (vid, dt, lat, lon, sp, ...)
    //where the app reported an order done: its location and place name
    fun orderPlace(orderId: String): List<String> = synchronized(state) {
        state.tasks.flatMap { it.orders }.first { it.id == orderId }.let { listOf(it.location, it.locName) }
    }

    fun gpsPoints(): List<Map<String, String>> = synchronized(state) { state.gps.map { HashMap(it) } }

    //The push key stored for the vehicle of a sign-in token ("" when none was sent)
    fun pushKey(token: String): String = synchronized(state) { state.vehicle(token).pushKey }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trim('/')
            val query = HashMap<String, String>()
            exchange.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
                query[URLDecoder.decode(it.substringBefore("="), "UTF-8")] =
                    URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val answer = synchronized(state) {
                state.answer(path, query, body) { name -> exchange.requestHeaders.getFirst(name) ?: "" }
            }
            val (code, type, text) = when (answer) {
                null -> Triple(404, "text/plain", "not found")
                is String -> Triple(200, "text/plain", answer)
                else -> Triple(200, "application/json", gson.toJson(answer))
            }
            val bytes = text.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } catch (ex: Exception) {
            ex.printStackTrace()
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
        }
    }

    companion object {
        val gson = GsonBuilder().disableHtmlEscaping().create()

        //An image sent as Gson writes a ByteArray (a list of numbers) or as a base64 text, kept as base64
        fun base64(doc: Any?): String? = when (doc) {
            is String -> doc
            is List<*> -> Base64.getEncoder().encodeToString(ByteArray(doc.size) { (doc[it] as Number).toByte() })
            else -> null
        }
    }
}

//Runs the server alone: port 8080 or args[0]
fun main(args: Array<String>) {
    val server = DeliveryStubServer(args.getOrNull(0)?.toInt() ?: 8080)
    server.start()
    println("DeliveryStubServer listening on http://127.0.0.1:${server.port}/")
}
