// Device stand-ins: plays the Graubach smart-home bridge (thermostats, plugs, power info, cameras), the Proxmox host (VMs) and the garden Pi (goat mower, wildlife camera), simulated in memory with generated PNG images.
package net.fenrelio.karlheinz.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import okhttp3.mockwebserver.MockResponse

internal fun deviceRoutes() = routes {
    // ── Graubach bridge: reads ──
    val rooms: Call.() -> MockResponse = {
        ok("rooms" to state.rooms.map { obj("room" to it.name, "temperature" to it.temperature(), "target" to it.target, "mode" to it.mode) })
    }
    val plugs: Call.() -> MockResponse = {
        ok("steckdosen" to state.plugs.map { obj("name" to it.name, "topic" to it.topic, "an" to it.on, "watt" to it.watt) })
    }
    val info: Call.() -> MockResponse = {
        val p = state.power
        val load = (p.i("base_load_w") ?: 0) + state.plugs.filter { it.on }.sumOf { it.watt }
        val pv = p.i("pv_w") ?: 0
        ok("available" to true, "battery_soc" to p.i("battery_soc"), "battery_v" to p.d("battery_v"), "pv_w" to pv,
            "load_w" to load, "grid_w" to load - pv, "plugs_on" to state.plugs.count { it.on })
    }
    val goat: Call.() -> MockResponse = {
        val g = state.goat
        val t = now()
        g.settle(t)
        if (!g.available) ok("available" to false)
        else ok("available" to true, "status" to g.status, "battery" to g.batteryAt(t), "age_seconds" to Duration.between(g.changedAt, t).seconds)
    }
    val cameras: Call.() -> MockResponse = {
        ok("cameras" to state.cameras.map { c -> obj("name" to c.s("name"), "slug" to c.s("slug"), "snapshot" to "/api/graubach/cameras/${c.s("slug")}/snapshot") })
    }
    get("/api/me/graubach/rooms", h = rooms)
    get("/api/me/graubach/steckdosen", h = plugs)
    get("/api/me/graubach/info", h = info)
    get("/api/me/graubach/ziegenschredder", h = goat)
    get("/api/me/graubach/cameras", h = cameras)

    get("/api/graubach/cameras/{slug}/snapshot") {
        val cam = state.cameras.firstOrNull { it.s("slug") == param("slug") } ?: return@get fail(404, "Kamera nicht gefunden")
        // The marker moves with the clock, so consecutive snapshots differ like a live picture.
        binary(png(cam.s("slug").orEmpty(), (now().epochSecond % 60).toInt(), lit = state.plugs.count { it.on }), "image/png")
    }

    // ── Graubach bridge: commands ──
    post("/api/innogy/command") {
        val room = state.room(str("room").orEmpty()) ?: return@post fail(404, "Raum '${str("room")}' unbekannt")
        val target = (json["target"] as? JsonPrimitive)?.doubleOrNull ?: return@post fail(422, "Feld 'target' (Zahl) fehlt")
        if (target < 5.0 || target > 30.0) return@post fail(422, "Solltemperatur muss zwischen 5 und 30 °C liegen")
        val t = now()
        room.baseTemp = room.temperature(t)
        room.changedAt = t
        room.target = target
        room.mode = "manual"
        ok("room" to room.name, "target" to target, "temperature" to room.temperature(t), "mode" to room.mode)
    }
    post("/api/garten/steckdose") {
        val plug = state.plug(str("name").orEmpty()) ?: return@post fail(404, "Steckdose '${str("name")}' unbekannt")
        val on = (json["on"] as? JsonPrimitive)?.booleanOrNull ?: return@post fail(422, "Feld 'on' (true/false) fehlt")
        plug.on = on
        ok("name" to plug.name, "topic" to plug.topic, "an" to plug.on)
    }
    post("/api/goat/command") {
        val g = state.goat
        val t = now()
        g.settle(t)
        val action = str("action").orEmpty()
        val allowed = mapOf("start" to setOf("IDLE", "DOCKED"), "pause" to setOf("CLEANING"), "resume" to setOf("PAUSED"), "home" to setOf("CLEANING", "PAUSED"))
        val next = mapOf("start" to "CLEANING", "pause" to "PAUSED", "resume" to "CLEANING", "home" to "RETURNING")
        when {
            !g.available -> fail(503, "Garten-Pi offline")
            action !in allowed -> fail(422, "Unbekannter Befehl '$action' (start, pause, resume, home)")
            g.status !in allowed.getValue(action) -> fail(409, "Befehl '$action' im Zustand ${g.status} nicht möglich")
            action in setOf("start", "resume") && g.batteryAt(t) < 10 -> fail(409, "Akku zu schwach (${g.batteryAt(t)} %)")
            else -> { val from = g.status; g.set(next.getValue(action), t); ok("action" to action, "from" to from, "status" to g.status, "battery" to g.battery) }
        }
    }

    // ── Proxmox host (admin) ──
    get("/api/proxmox/vms", Access.ADMIN) { jsonResponse(json(state.vms.map { it.toJson() })) }
    post("/api/proxmox/vm/{vmid}/{action}", Access.ADMIN) {
        val vm = param("vmid").toIntOrNull()?.let { state.vm(it) } ?: return@post fail(404, "VM ${param("vmid")} nicht gefunden")
        val action = param("action")
        val running = vm.status == "running"
        val t = now()
        when (action) {
            "start" -> if (running) return@post fail(409, "VM ${vm.vmid} läuft bereits") else { vm.status = "running"; vm.startedAt = t }
            "stop", "shutdown" -> if (!running) return@post fail(409, "VM ${vm.vmid} ist bereits gestoppt") else { vm.status = "stopped"; vm.startedAt = null }
            "reboot", "reset" -> if (!running) return@post fail(409, "VM ${vm.vmid} läuft nicht") else vm.startedAt = t
            else -> return@post fail(422, "Unbekannte Aktion '$action' (start, stop, shutdown, reboot, reset)")
        }
        // The task id built here has no pid or process-start fields and writes the time as hex
        // epoch milliseconds, unlike a Proxmox UPID, which holds node, pid, process start, hex
        // epoch seconds, task type, id and user. No task runs here, and the VM status changes at
        // once instead of through a background task.
        ok("data" to "UPID:${vm.node}:${java.lang.Long.toHexString(t.toEpochMilli())}:qm$action:${vm.vmid}:${me.username}@pve:",
            "vmid" to vm.vmid, "action" to action, "status" to vm.status)
    }

    // ── Garden Pi: wildlife camera (admin) ──
    get("/api/wildlife/sightings", Access.ADMIN) {
        val limit = (query("limit") ?: "20").toIntOrNull()?.takeIf { it in 1..100 } ?: return@get fail(422, "limit muss 1..100 sein")
        val offset = (query("offset") ?: "0").toIntOrNull()?.takeIf { it >= 0 } ?: return@get fail(422, "offset muss >= 0 sein")
        state.sightingOffsets += offset
        ok("sightings" to state.sightings.drop(offset).take(limit), "total" to state.sightings.size, "limit" to limit, "offset" to offset)
    }
    get("/api/wildlife/image/{id}", Access.ADMIN) {
        val s = state.sightings.firstOrNull { it.i("id")?.toString() == param("id") } ?: return@get fail(404, "Sichtung nicht gefunden")
        binary(png(s.s("animal_type") ?: "leer", s.i("id") ?: 0), "image/png")
    }
    get("/api/wildlife/pi_token", Access.ADMIN) {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(state.piSecret.toByteArray(), "HmacSHA256")) }
        val token = mac.doFinal(me.username.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
        ok("token" to token, "username" to me.username)
    }
}

private fun Vm.toJson(): JsonObject {
    val up = startedAt?.let { Duration.between(it, now()).seconds } ?: 0L
    val running = status == "running"
    return obj("vmid" to vmid, "name" to name, "status" to status, "node" to node, "type" to "qemu", "maxmem" to maxmem,
        "mem" to if (running) maxmem / 100 * (30 + vmid % 40) else 0L,
        "cpu" to if (running) r2(((vmid * 7 + up / 60) % 40) / 100.0) else 0.0, "uptime" to up)
}

/**
 * A small PNG: background hue from [key], vertical shading, a bright disc whose position follows
 * [marker], and [lit] light dots along the top edge.
 */
internal fun png(key: String, marker: Int, lit: Int = 0, w: Int = 160, h: Int = 120): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val hue = (key.hashCode() and 0xffff) / 65535f
    val cx = 20 + (marker * 37) % (w - 40)
    val cy = h / 2 + (marker * 13) % (h / 3) - h / 6
    for (y in 0 until h) for (x in 0 until w) {
        val dx = x - cx
        val dy = y - cy
        val rgb = when {
            dx * dx + dy * dy <= 196 -> java.awt.Color.HSBtoRGB((hue + 0.5f) % 1f, 0.4f, 1f)
            y < 8 && x % 20 < 8 && x / 20 < lit -> 0xFFF2B0
            else -> java.awt.Color.HSBtoRGB(hue, 0.55f, 0.25f + 0.6f * y / h)
        }
        img.setRGB(x, y, rgb)
    }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
