/*
 * Keeps the stub server's vehicles, tasks, orders, notes, documents and GPS points in memory, and
 * works out each answer from them. It is seeded once from the parsed data.json map. Seeded times
 * are set relative to the clock and the current day when the object is built. The server calls
 * answer while holding a lock on this object. answer sends the two Google paths and the GPS upload
 * to geocode, directions and saveLocations. For deliveryService paths, it finds the vehicle from
 * the pvtToken header, then finds the task or order from the query or the JSON body. Every
 * distance and time is the great-circle distance times ROAD_FACTOR, driven at SPEED.
 */
package stubs

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The stub server's data in memory, seeded from data.json, and the answer of every call worked out
 * from it. Callers hold the lock (this object). Field names of the answers are the JSON names of the
 * app's model classes (DeliveryAppInfo, DeliveryTaskDashboard, DeliveryTaskDashboardDetail,
 * DeliveryOrderDashboard, DeliveryOrderNote, DeliveryOrderDoc, ...).
 */
class StubState(data: Map<String, Any?>) {

    class Vehicle(val token: String, val pvtToken: String, val info: Map<String, Any?>) {
        val id = info.s("vehicleId")
        var expired = "Y"
        var plan = "basic"
        var pushKey = ""
    }

    //A note, comment or document; byApp marks what the app added (deleteOrderDocsNotes removes only those)
    class Item(val fields: MutableMap<String, Any?>, val byApp: Boolean)

    class Order(val id: String, val client: Map<String, Any?>, val fixed: Map<String, Any?>, val scheduledAt: Long) {
        var status = "N"
        var doneAt: Long? = null
        var location = ""
        var locName = ""
        val notes = mutableListOf<Item>()
        val docs = mutableListOf<Item>()
        var signature: Item? = null
    }

    class Task(val id: String, val vehicleId: String, val fixed: Map<String, Any?>, val scheduledAt: Long, val orders: List<Order>) {
        var status = "N"
        var startedAt: Long? = null
        var completedAt: Long? = null
        var deleted = false
        var location = ""
        var locName = ""
        val notes = mutableListOf<Item>()
        val comments = mutableListOf<Item>()
        val docs = mutableListOf<Item>()
        //road distance in metres of each order's leg, as the app sent it (updateDeliveryTaskDistance)
        val distances = LinkedHashMap<String, Double>()
    }

    var version = data.s("appVersion")
    var forced = false
    val vehicles = data.list("vehicles").map { Vehicle(it.s("token"), it.s("pvtToken"), it - "token" - "pvtToken") }
    val places = data.list("places")
    val tasks = mutableListOf<Task>()
    val gps = mutableListOf<Map<String, String>>()
    private var nextId = 50001
    private val seededAt = System.currentTimeMillis()

    init {
        val clients = data.list("clients").associateBy { it.s("clientId") }
        for (t in data.list("tasks")) {
            val day = (t["dayOffset"] as Number).toInt()
            val orders = t.list("orders").map { o ->
                Order(o.s("orderId"), clients.getValue(o.s("clientId")),
                    o.filterKeys { it in listOf("refNo", "orderType", "orderNote", "weight", "volume") }, at(day, o.s("time"))).apply {
                    status = o["status"]?.toString() ?: "N"
                    doneAt = o["done"]?.let { at(day, it.toString()) }
                    o.list("notes").forEach { n -> notes += note(n, day, "orderId" to id) }
                    o.list("docs").forEach { d -> docs += Item(doc(d, "orderId" to id), false) }
                    o["signature"]?.let { signature = Item(mutableMapOf("orderId" to id, "doc" to it, "isDeleted" to "N"), false) }
                }
            }
            tasks += Task(t.s("taskId"), t.s("vehicleId"), t, at(day, t.s("start")), orders).apply {
                status = t.s("status")
                startedAt = t["startedAt"]?.let { at(day, it.toString()) }
                completedAt = t["completedAt"]?.let { at(day, it.toString()) }
                t.list("notes").forEach { n -> notes += note(n, day, "taskId" to id) }
                t.list("docs").forEach { d -> docs += Item(doc(d, "taskId" to id), false) }
                t.list("comments").forEach { c ->
                    comments += Item(mutableMapOf("taskId" to id, "doneTime" to at(day, c.s("time")), "doneBy" to c.s("doneBy"),
                        "doneByName" to c.s("doneByName"), "comment" to c.s("comment")), false)
                }
            }
        }
    }

    fun vehicle(token: String) = vehicles.first { it.token == token }

    /**
     * The answer of one call: a map (sent as JSON), a text, or null (404). header reads a request
     * header ("" when absent).
     */
    fun answer(path: String, q: Map<String, String>, body: String, header: (String) -> String): Any? {
        when (path) {
            "maps/api/geocode/json" -> return geocode(q["latlng"])
            "maps/api/directions/json" -> return directions(q["origin"], q["destination"])
            "gpsService/saveLocations" -> return saveLocations(body)
            "vehicleService/mobile_getVersionInfo_lang_v1" -> return linkedMapOf("keyId" to 1, "keyName" to version,
                "keyValue" to (version.toDoubleOrNull() ?: 0.0), "keyValue2" to 0.0,
                "keyTag1" to "Version $version of the app is available. Please update.", "keyTag2" to if (forced) "Y" else "N")
            "deliveryService/verifyDeliveryVehicleToken" -> {
                val v = vehicles.find { it.token == header("tokenNo") } ?: return error("0001")
                return mapOf("status" to "S", "trackerid" to v.pvtToken)
            }
        }
        if (!path.startsWith("deliveryService/")) return null
        val v = vehicles.find { it.pvtToken == header("pvtToken") } ?: return error("0002")
        val mine = tasks.filter { it.vehicleId == v.id && !it.deleted }
        val task = mine.find { it.id == (q["taskId"] ?: "") }
        val order = mine.flatMap { it.orders }.find { it.id == (q["orderId"] ?: "") }
        val json: Map<String, Any?> = if (body.trim().startsWith("{")) DeliveryStubServer.gson.fromJson(body, Map::class.java) as Map<String, Any?> else emptyMap()
        val bodyTask = mine.find { it.id == json.s("taskId") }
        val bodyOrder = mine.flatMap { it.orders }.find { it.id == json.s("orderId") }
        val ok = mapOf("status" to "S")
        val td = mapOf("status" to "TD")
        val e = mapOf("status" to "E")
        return when (path.removePrefix("deliveryService/")) {
            "deliveryAppLogin" -> mapOf("status" to "S", "expired" to v.expired, "plan" to v.plan, "vehicle" to v.info)
            "updateDeliveryPushNotificationKey" -> ok.also { v.pushKey = header("pushKey") }
            "getMobileDeliveryTasksLite" -> taskList(mine, "")
            "getMobileDeliveryTasksLiteFilter" -> taskList(mine, q["filter"] ?: "")
            "getMobileDeliveryTasksCount" -> {
                val n = listOf("N", "P", "C").map { s -> mine.count { it.status == s }.toString() }
                mapOf("status" to "S", "totalTaskCnt" to mine.size.toString(), "tasksNewCnt" to n[0], "tasksProgressCnt" to n[1],
                    "tasksCompletedCnt" to n[2], "tasksCancelledCnt" to "0")
            }
            "getMobileDeliveryTasksDetail" -> task?.let { mapOf("status" to "S", "task" to detail(it, v)) } ?: td
            "getMobileDeliveryTaskNotes" -> task?.let { mapOf("status" to "S", "notes" to it.notes.map { n -> withTimeStr(n) }) } ?: td
            "getMobileDeliveryTaskDocs" -> task?.let { mapOf("status" to "S", "documents" to it.docs.map { d -> d.fields - "doc" }) } ?: td
            "getMobileDeliveryTaskDocObj" -> mine.flatMap { it.docs }.find { it.fields["docId"] == q["docId"] }?.let { mapOf("status" to "S", "doc" to it.fields) } ?: e
            "getMobileDeliveryTaskComments" -> task?.let { mapOf("status" to "S", "comments" to it.comments.map { c -> withTimeStr(c) }) } ?: td
            "addMobileDeliveryTaskComment" -> bodyTask?.let {
                it.comments += Item(mutableMapOf("taskId" to it.id, "doneTime" to time(json), "doneBy" to json.s("doneBy"),
                    "doneByName" to json.s("doneByName"), "comment" to json.s("comment")), true)
                ok
            } ?: td
            "updateDeliveryTaskDistance" -> task?.let {
                val sent = DeliveryStubServer.gson.fromJson(body, List::class.java) as List<Map<String, Any?>>
                sent.filter { d -> it.orders.any { o -> o.id == d.s("orderId") } }
                    .forEach { d -> it.distances[d.s("orderId")] = (d["distance"] as Number).toDouble() }
                ok
            } ?: td
            "getDeliveryTaskDistance" -> task?.let { mapOf("status" to "S", "distance" to distances(it, false)) } ?: td
            "getDeliveryTaskDistanceTime" -> task?.let { mapOf("status" to "S", "distance" to distances(it, false), "time" to distances(it, true)) } ?: td
            "getDeliveryTaskRoute" -> task?.let { t ->
                mapOf("status" to "S", "route" to listOf(mapOf("orderId" to "NA", "location" to t.fixed.s("startWaypoint"))) +
                        t.orders.map { mapOf("orderId" to it.id, "location" to it.client.s("clientLocation")) })
            } ?: td
            "getMobileDeliveryOrderDocs" -> order?.let { mapOf("status" to "S", "documents" to it.docs.map { d -> d.fields - "doc" }) } ?: e
            "getMobileDeliveryOrderDocStatus" -> order?.let {
                mapOf("status" to "S", "doc" to "${it.docs.size}", "note" to "${it.notes.size}", "sig" to if (it.signature != null) "1" else "0")
            } ?: e
            "getMobileDeliveryOrderNotes" -> order?.let { mapOf("status" to "S", "notes" to it.notes.map { n -> withTimeStr(n) }) } ?: e
            "getMobileDeliveryOrderSignatureObj" -> order?.let { mapOf("status" to "S", "orderId" to it.id) + (it.signature?.fields ?: emptyMap()) } ?: e
            "getMobileDeliveryOrderDocObj" -> mine.flatMap { it.orders }.flatMap { it.docs }.find { it.fields["docId"] == q["docId"] }
                ?.let { mapOf("status" to "S") + it.fields } ?: e
            "addMobileDeliveryOrderDoc" -> {
                val image = DeliveryStubServer.base64(json["doc"])
                if (bodyOrder == null || image == null) e else {
                    val docId = (nextId++).toString()
                    bodyOrder.docs += Item(mutableMapOf("orderId" to bodyOrder.id, "docId" to docId, "docName" to json.s("docName"),
                        "docType" to json.s("docType"), "isDeleted" to "N", "doc" to image), true)
                    mapOf("status" to "S", "docId" to docId)
                }
            }
            "deleteMobileDeliveryOrderDoc" -> {
                //by docId; a photo never fetched back has none, so then by its content
                val image = DeliveryStubServer.base64(json["doc"])
                val doc = bodyOrder?.docs?.find { if (json.s("docId").isNotEmpty()) it.fields["docId"] == json.s("docId") else it.fields["doc"] == image }
                if (doc == null) e else ok.also { bodyOrder.docs.remove(doc) }
            }
            "addMobileDeliveryOrderSignature" -> {
                val image = DeliveryStubServer.base64(json["doc"])
                if (bodyOrder == null || image == null) e
                else ok.also { bodyOrder.signature = Item(mutableMapOf("orderId" to bodyOrder.id, "doc" to image, "isDeleted" to "N"), true) }
            }
            "deleteMobileDeliveryOrderSignature" -> bodyOrder?.let { ok.also { _ -> it.signature = null } } ?: e
            "addMobileDeliveryOrderNote" -> bodyOrder?.let {
                val noteId = (nextId++).toString()
                it.notes += Item(mutableMapOf("orderId" to it.id, "noteId" to noteId, "doneTime" to time(json), "doneBy" to json.s("doneBy"),
                    "doneByName" to json.s("doneByName"), "note" to json.s("note"), "isDeleted" to "N"), true)
                mapOf("status" to "S", "noteId" to noteId)
            } ?: e
            "setMobileTaskOrderAction" -> bodyTask?.let { orderAction(it, json) } ?: td
            "deleteOrderDocsNotes" -> {
                val o = task?.orders?.find { it.id == q["orderId"] }
                when {
                    task == null -> td
                    o == null -> e
                    o.status != "N" -> mapOf("status" to "D")
                    else -> {
                        //a completion cancelled on an open order: what the app added to it goes
                        o.notes.removeAll { it.byApp }
                        o.docs.removeAll { it.byApp }
                        if (o.signature?.byApp == true) o.signature = null
                        ok
                    }
                }
            }
            else -> null
        }
    }

    /**
     * Task level (orderId "NA"): "P" starts the task, "C" completes it. Order level: "C" completes
     * the stop, "SK" skips it, and starts the task if it was new. A stop or task already done
     * answers "D".
     */
    private fun orderAction(t: Task, a: Map<String, Any?>): Map<String, String> {
        val now = System.currentTimeMillis()
        val action = a.s("action")
        if (a.s("orderId").isEmpty() || a.s("orderId") == "NA") {
            if (t.status == "C") return mapOf("status" to "D")
            when (action) {
                "P" -> if (t.status == "N") {
                    t.status = "P"
                    t.startedAt = now
                }
                "C" -> {
                    t.status = "C"
                    if (t.startedAt == null) t.startedAt = now
                    t.completedAt = now
                }
                else -> return mapOf("status" to "E")
            }
            t.location = a.s("location")
            t.locName = a.s("locName")
            return mapOf("status" to "S")
        }
        val o = t.orders.find { it.id == a.s("orderId") } ?: return mapOf("status" to "E")
        if (o.status != "N" || t.status == "C") return mapOf("status" to "D")
        if (action != "C" && action != "SK") return mapOf("status" to "E")
        o.status = action
        o.doneAt = now
        o.location = a.s("location")
        o.locName = a.s("locName")
        if (t.status == "N") {
            t.status = "P"
            t.startedAt = now
        }
        return mapOf("status" to "S")
    }

    //Lists of a status filter ("N", "P", "C"); any other filter (the first load sends "") gives all three
    private fun taskList(mine: List<Task>, filter: String): Map<String, Any?> {
        val answer = linkedMapOf<String, Any?>("status" to "S", "errorcode" to "", "totalTaskCnt" to mine.size,
            "tasksNewCnt" to mine.count { it.status == "N" }, "tasksProgressCnt" to mine.count { it.status == "P" },
            "tasksCompletedCnt" to mine.count { it.status == "C" }, "tasksCancelledCnt" to 0)
        for ((status, key) in listOf("N" to "tasksNew", "P" to "tasksProgress", "C" to "tasksCompleted")) {
            if (filter == status || filter !in listOf("N", "P", "C")) {
                answer[key] = mine.filter { it.status == status }.sortedBy { it.scheduledAt }.map { dashboard(it) }
            }
        }
        return answer
    }

    //A task row (DeliveryTaskDashboard): a new task shows its planned distance and time, a started
    //one the distance of the stops done and the minutes worked
    private fun dashboard(t: Task): Map<String, Any?> {
        val legs = legs(t)
        val isNew = t.status == "N"
        val dist = if (isNew) legs.values.sum() else t.orders.filter { it.status != "N" }.sumOf { legs.getValue(it.id) }
        val min = if (isNew) minutes(dist) else maxOf(0L, ((t.completedAt ?: System.currentTimeMillis()) - (t.startedAt ?: t.scheduledAt)) / 60000)
        return linkedMapOf("taskId" to t.id, "taskName" to t.fixed["taskName"], "taskPriority" to t.fixed["taskPriority"],
            "scheduledDateStr" to fmt("MMM dd, yyyy", t.scheduledAt), "scheduledTimeStr" to fmt("hh:mm a", t.scheduledAt),
            "actualDateStr" to fmt(DASHBOARD, t.startedAt ?: t.scheduledAt),
            "completedDateStr" to (t.completedAt?.let { fmt(DASHBOARD, it) } ?: ""), "startWaypoint" to t.fixed["startWaypoint"],
            "status" to t.status, "cntStops" to t.orders.size, "cntCompleted" to t.orders.count { it.status == "C" },
            "cntSkipped" to t.orders.count { it.status == "SK" }, "totDist" to dist.roundToLong(), "totMin" to min,
            "createdTime" to t.scheduledAt - DAY, "wtOrder" to t.orders.sumOf { it.weight() })
    }

    //The task with its stops (DeliveryTaskDashboardDetail, orders as DeliveryOrderDashboard)
    private fun detail(t: Task, v: Vehicle): Map<String, Any?> {
        val total = legs(t).values.sum()
        val now = System.currentTimeMillis()
        val mobile = v.info["mobile"] as Map<String, Any?>?
        return linkedMapOf("taskId" to t.id, "taskName" to t.fixed["taskName"], "taskDesc" to t.fixed["taskDesc"],
            "jobId" to t.fixed["jobId"], "vehicleName" to v.info["vehicleName"], "driver" to v.info["defaultDriverName"],
            "taskPriority" to t.fixed["taskPriority"], "dispayTimeStr" to fmt("hh:mm a", t.scheduledAt),
            //the start time once started, read under "started on"
            "scheduledStartTimeStr" to fmt(FULL, t.startedAt ?: t.scheduledAt), "startWaypoint" to t.fixed["startWaypoint"],
            "taskStatus" to t.status, "totMin" to minutes(total).toDouble(), "totDist" to total.roundToLong().toDouble(),
            "createdTime" to t.scheduledAt - DAY, "wtOrder" to t.orders.sumOf { it.weight() },
            "delay" to t.scheduledAt - (t.startedAt ?: now), "location" to t.location.ifEmpty { t.fixed.s("startWaypoint") },
            "orders" to t.orders.mapIndexed { i, o ->
                LinkedHashMap(o.client).apply {
                    putAll(o.fixed)
                    put("taskId", t.id)
                    put("orderId", o.id)
                    put("orderStatus", o.status)
                    put("dispayTimeStr", fmt("hh:mm a", o.doneAt ?: o.scheduledAt))
                    put("scheduledTime", fmt("HH:mm", o.scheduledAt))
                    put("scheduledArrivalTimeStr", fmt(FULL, o.scheduledAt))
                    o.doneAt?.let { put("actualArrivalTimeStr", fmt(FULL, it)) }
                    //milliseconds ahead of the schedule; negative: behind
                    put("delay", o.scheduledAt - (o.doneAt ?: now))
                    put("sortOrder", i + 1)
                }
            },
            "cntOrder" to t.orders.size, "cntDoc" to t.docs.size, "cntNote" to t.notes.size, "cntComment" to t.comments.size,
            "vehiclePlate" to v.info["vehicleplate"], "driverMob" to "+${mobile?.s("code")} ${mobile?.s("number")}")
    }

    //Metres of each order's leg (from the start waypoint, then from the stop before): the app's own
    //figure when it sent one, else the great-circle estimate
    private fun legs(t: Task): Map<String, Double> {
        var from = latLng(t.fixed.s("startWaypoint"))!!
        return t.orders.associate { o ->
            val to = latLng(o.client.s("clientLocation"))!!
            val metres = t.distances[o.id] ?: road(from, to)
            from = to
            o.id to metres
        }
    }

    //The distances the app sent (DeliveryTaskDistance), or their driving minutes in the distance field
    private fun distances(t: Task, asMinutes: Boolean) = t.distances.map { (orderId, metres) ->
        mapOf("orderId" to orderId, "distance" to if (asMinutes) minutes(metres).toDouble() else metres)
    }

    //Each <DXML> of the upload as its tags; "S" once kept, "E" for a batch that is not the app's XML
    private fun saveLocations(xml: String): String {
        val points = Regex("<DXML>(.*?)</DXML>", RegexOption.DOT_MATCHES_ALL).findAll(xml).map { block ->
            Regex("<(\\w+)>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL).findAll(block.groupValues[1])
                .associate { it.groupValues[1] to it.groupValues[2].trim() }
        }.toList()
        val valid = xml.contains("<DXMLSET>") && points.all { p ->
            vehicles.any { it.id == p["vid"] } && p["lat"]?.toDoubleOrNull() != null && p["lon"]?.toDoubleOrNull() != null
        }
        if (!valid) return "E"
        gps += points
        return "S"
    }

    //Google's geocode answer: the nearest named place
    private fun geocode(latlng: String?): Map<String, Any?> {
        val p = latLng(latlng) ?: return mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST")
        val place = nearest(p)
        // Google's Geocoding API looks positions up in real map data and returns results with
        // address components, place ids and location types. This stub gives exactly one result
        // with only formatted_address and geometry.location. That result is the nearest entry of
        // the places list, however far away it is. Every request parameter other than latlng is
        // ignored, the API key among them.
        return mapOf("results" to listOf(mapOf("formatted_address" to place["name"],
            "geometry" to mapOf("location" to mapOf("lat" to place["lat"], "lng" to place["lng"])))), "status" to "OK")
    }

    //Google's directions answer: one route with one leg
    private fun directions(origin: String?, destination: String?): Map<String, Any?> {
        val a = latLng(origin)
        val b = latLng(destination)
        if (a == null || b == null) return mapOf("routes" to emptyList<Any>(), "status" to "INVALID_REQUEST")
        // Google's Directions API measures the route along the road network. Here the leg is the
        // great-circle distance times 1.3, driven at a flat 30 km/h. For example, 10 km in a
        // straight line gives 13000 m and 1560 s, shown as "13.0 km" and "26 mins". The answer has
        // no steps, overview polyline or geocoded waypoints. Mode, waypoints, the key and every
        // other parameter besides origin and destination are ignored.
        val metres = road(a, b).roundToLong()
        val seconds = (metres / SPEED).roundToLong()
        val mins = maxOf(1L, (seconds + 30) / 60)
        val leg = mapOf(
            "distance" to mapOf("text" to if (metres < 1000) "$metres m" else String.format(Locale.US, "%.1f km", metres / 1000.0), "value" to metres),
            "duration" to mapOf("text" to (if (mins >= 60) "${mins / 60} hour${if (mins >= 120) "s" else ""} " else "") +
                    "${mins % 60} min${if (mins % 60 == 1L) "" else "s"}", "value" to seconds),
            "start_address" to nearest(a)["name"], "end_address" to nearest(b)["name"],
            "start_location" to mapOf("lat" to a.first, "lng" to a.second), "end_location" to mapOf("lat" to b.first, "lng" to b.second))
        return mapOf("routes" to listOf(mapOf("legs" to listOf(leg))), "status" to "OK")
    }

    private fun nearest(p: Pair<Double, Double>) =
        places.minByOrNull { greatCircle(p, (it["lat"] as Number).toDouble() to (it["lng"] as Number).toDouble()) }!!

    private fun note(n: Map<String, Any?>, day: Int, owner: Pair<String, String>) = Item(mutableMapOf(owner, "noteId" to n.s("noteId"),
        "doneTime" to at(day, n.s("time")), "doneBy" to n.s("doneBy"), "doneByName" to n.s("doneByName"), "note" to n.s("note"),
        "isDeleted" to "N"), false)

    private fun doc(d: Map<String, Any?>, owner: Pair<String, String>): MutableMap<String, Any?> = mutableMapOf(owner,
        "docId" to d.s("docId"), "docName" to d.s("docName"), "docType" to d.s("docType"), "isDeleted" to "N", "doc" to d.s("doc"))

    private fun withTimeStr(item: Item) = item.fields + ("doneTimeStr" to fmt(FULL, item.fields["doneTime"] as Long))

    //A seeded time: "HH:mm" on the day dayOffset days from today, or "+10m" / "-55m" from the start
    private fun at(dayOffset: Int, time: String): Long {
        if (time.endsWith("m")) return seededAt + time.dropLast(1).toLong() * 60000
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_MONTH, dayOffset)
        cal.set(Calendar.HOUR_OF_DAY, time.substringBefore(":").toInt())
        cal.set(Calendar.MINUTE, time.substringAfter(":").toInt())
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    private fun time(json: Map<String, Any?>): Long =
        (json["doneTime"] as? Number)?.toLong()?.takeIf { it > 0 } ?: System.currentTimeMillis()

    private fun Order.weight() = (fixed["weight"] as? Number)?.toDouble() ?: 0.0

    private fun error(code: String) = mapOf("status" to "E", "errorcode" to code)

    private fun fmt(pattern: String, time: Long) = SimpleDateFormat(pattern, Locale.US).format(Date(time))

    private fun minutes(metres: Double) = (metres / SPEED / 60).roundToLong()

    private fun road(a: Pair<Double, Double>, b: Pair<Double, Double>) = greatCircle(a, b) * ROAD_FACTOR

    private fun greatCircle(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = Math.toRadians(b.first - a.first)
        val dLng = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLng / 2).pow(2)
        return 2 * 6371000.0 * asin(sqrt(h))
    }

    private fun latLng(s: String?): Pair<Double, Double>? {
        val parts = s?.split(",") ?: return null
        val lat = parts.getOrNull(0)?.trim()?.toDoubleOrNull()
        val lng = parts.getOrNull(1)?.trim()?.toDoubleOrNull()
        return if (parts.size == 2 && lat != null && lng != null) lat to lng else null
    }

    companion object {
        const val ROAD_FACTOR = 1.3
        //average speed in metres per second (30 km/h)
        const val SPEED = 30 / 3.6
        const val DAY = 24 * 3600 * 1000L
        //as the app cuts them: task rows 14..22 the time, 0..12 the date; stops and notes 0..11 the date, 12.. the time
        const val DASHBOARD = "MMM dd, yyyy, hh:mm a"
        const val FULL = "dd MMM yyyy hh:mm a"
    }
}

private fun Map<String, Any?>.s(key: String) = this[key]?.toString() ?: ""

private fun Map<String, Any?>.list(key: String) = (this[key] as List<Map<String, Any?>>?) ?: emptyList()
