// Stand-in for the Xtream Codes server and the app's update server, used by tests and the README's start command.
package com.galvilio.iptv.stub

import com.google.gson.*
import com.sun.net.httpserver.*
import java.io.*
import java.net.*
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.*
import java.util.zip.*

class XtreamStub(dataFile: File = File("stubs/data.json")) {
    private val data = dataFile.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val upd = data.getAsJsonObject("update")
    private var xtream: HttpServer? = null
    private var updater: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${xtream!!.address.port}"
    @Volatile var updateVersionCode: Int = upd.int("versionCode")

    /** Starts the Xtream server on [port] (0 = a free one) and, when updatePort is given, the update server on that port. */
    fun start(port: Int = 0, updatePort: Int? = null): XtreamStub {
        xtream = serve(port, ::onXtream)
        if (updatePort != null) updater = serve(updatePort) { path, _ -> onUpdate(path) }
        return this
    }

    fun stop() {
        xtream?.stop(0); updater?.stop(0)
        xtream = null; updater = null
    }

    private class Reply(val code: Int, val type: String = "text/plain", val body: ByteArray = ByteArray(0))

    private fun serve(port: Int, handler: (String, Map<String, String>) -> Reply) =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                val r = try {
                    handler(ex.requestURI.path, (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                        val (k, v) = it.split('=', limit = 2); dec(k) to dec(v)
                    })
                } catch (e: Exception) { Reply(500, body = e.toString().toByteArray()) }
                ex.responseHeaders.set("Content-Type", r.type)
                ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
                ex.responseBody.use { it.write(r.body) }
            }
            start()
        }

    private fun onXtream(path: String, q: Map<String, String>): Reply {
        if (path == "/player_api.php") return api(q)
        val p = path.trim('/').split('/')
        if (p.size < 4 || p[0] !in setOf("live", "movie", "series", "timeshift")) return Reply(404)
        if (account(p[1], p[2])?.str("status") != "Active") return Reply(401)
        val id = p.last().substringBefore('.')
        val ext = p.last().substringAfter('.', "")
        val found = when (p[0]) {
            "live" -> p.size == 4 && ext == "ts" && find("live", "stream_id", id) != null
            "movie" -> p.size == 4 && find("vod", "stream_id", id)?.str("container_extension") == ext
            "series" -> p.size == 4 && episodes().firstOrNull { it.str("id") == id }?.let { it.str("ext") ?: "mp4" } == ext
            else -> p.size == 6 && ext == "ts" && (p[3].toIntOrNull() ?: 0) > 0 &&
                runCatching { SimpleDateFormat("yyyy-MM-dd:HH-mm").apply { isLenient = false }.parse(p[4]) }.isSuccess &&
                find("live", "stream_id", id)?.int("tv_archive") == 1
        }
        if (!found) return Reply(404)
        // Any stream that exists answers with the same few KB from media(), built from its path.
        // This is not the real audio or video that an Xtream server sends, so nothing in it is
        // playable.
        return Reply(200, if (ext == "ts") "video/mp2t" else "video/mp4", media(path, ext == "ts"))
    }

    private fun api(q: Map<String, String>): Reply {
        val acc = account(q["username"], q["password"])
        val active = acc?.str("status") == "Active"
        val action = q["action"] ?: return json(200, when {
            acc == null -> obj("user_info" to obj("auth" to 0))
            !active -> obj("user_info" to obj("auth" to 0, "status" to acc.str("status")))
            else -> obj("user_info" to acc.copy("username", "password", "status", "exp_date").apply {
                // max_connections is always "1" here, whatever the account; an Xtream panel
                // reports the account's own limit.
                addProperty("auth", 1); addProperty("max_connections", "1")
            }, "server_info" to obj("url" to "127.0.0.1", "port" to "${xtream!!.address.port}",
                "server_protocol" to "http", "timestamp_now" to System.currentTimeMillis() / 1000))
        })
        if (!active) return json(401, JsonArray())
        val cat = q["category_id"]?.takeIf { it.isNotBlank() }
        fun list(key: String, type: String?, vararg keys: String) = JsonArray().apply {
            data.arr(key).map { it.asJsonObject }.filter { cat == null || it.str("category_id") == cat }.forEachIndexed { i, o ->
                add(o.copy(*keys).apply { addProperty("num", i + 1); type?.let { addProperty("stream_type", it) } })
            }
        }
        return json(200, when (action) {
            "get_live_categories", "get_vod_categories", "get_series_categories" -> JsonArray().apply {
                data.arr(action.removePrefix("get_")).forEach {
                    add(it.asJsonObject.copy("category_id", "category_name").apply { addProperty("parent_id", 0) })
                }
            }
            "get_live_streams" -> list("live", "live", "name", "stream_id", "stream_icon", "epg_channel_id", "category_id",
                "tv_archive", "tv_archive_duration")
            "get_vod_streams" -> list("vod", "movie", "name", "stream_id", "stream_icon", "rating", "category_id", "container_extension")
            "get_series" -> list("series", null, "name", "series_id", "cover", "plot", "rating", "category_id")
            "get_short_epg" -> epg(q["stream_id"], null, maxOf(q["limit"]?.toIntOrNull() ?: 4, 0))
            "get_simple_data_table" -> epg(q["stream_id"], System.currentTimeMillis() / 1000, Int.MAX_VALUE)
            "get_vod_info" -> find("vod", "stream_id", q["vod_id"])?.let { v ->
                obj("info" to v.copy("name", "rating").apply {
                    addProperty("movie_image", v.str("stream_icon") ?: ""); add("backdrop_path", JsonArray())
                    v.getAsJsonObject("info")?.entrySet()?.forEach { (k, e) -> add(k, e) }
                }, "movie_data" to v.copy("stream_id", "name", "container_extension", "category_id"))
            } ?: obj("info" to JsonArray(), "movie_data" to JsonArray())
            "get_series_info" -> find("series", "series_id", q["series_id"])?.let(::seriesInfo)
                ?: obj("info" to JsonArray(), "seasons" to JsonArray(), "episodes" to JsonArray())
            else -> JsonArray()
        })
    }

    private fun seriesInfo(s: JsonObject): JsonObject {
        val seasons = JsonArray()
        val episodes = JsonObject()
        val cover = s.str("cover") ?: ""
        s.arr("seasons").forEachIndexed { i, season ->
            seasons.add(obj("season_number" to i + 1, "name" to "Saison ${i + 1}", "cover" to cover))
            episodes.add("${i + 1}", JsonArray().apply {
                season.asJsonArray.forEachIndexed { j, e ->
                    val o = e.asJsonObject
                    val m = o.int("minutes")
                    add(o.copy("id", "title").apply {
                        addProperty("episode_num", j + 1); addProperty("season", i + 1)
                        addProperty("container_extension", o.str("ext") ?: "mp4")
                        add("info", obj("movie_image" to cover, "duration" to "%02d:%02d:00".format(m / 60, m % 60)))
                    })
                }
            })
        }
        // A series with no plot in the data has no metadata: its info is an empty array, as panels send it.
        val info = if (s.has("plot")) s.copy("name", "cover", "plot", "cast", "director", "genre", "releaseDate", "rating") else JsonArray()
        return obj("info" to info, "seasons" to seasons, "episodes" to episodes)
    }

    /** Programmes back to back from (now rounded down to the hour − 2 h): with [tableNow] all, flagged; else the [limit] first not ended. */
    private fun epg(streamId: String?, tableNow: Long?, limit: Int): JsonObject {
        val now = tableNow ?: (System.currentTimeMillis() / 1000)
        val ch = find("live", "stream_id", streamId) ?: JsonObject()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8)) }
        var stop = now / 3600 * 3600 - 7200
        val rows = ch.arr("epg").mapIndexed { i, e ->
            val o = e.asJsonObject
            val start = stop.also { stop += o.int("minutes") * 60L }
            val id = "${ch.int("stream_id") * 100 + i + 1}"
            obj("id" to id, "epg_id" to id, "title" to b64(o.str("title")!!), "description" to b64("${o.str("title")} sur ${ch.str("name")}."),
                "lang" to "fr", "start" to fmt.format(Date(start * 1000)), "end" to fmt.format(Date(stop * 1000)),
                "start_timestamp" to "$start", "stop_timestamp" to "$stop",
                "channel_id" to ch.str("epg_channel_id"), "stream_id" to ch.str("stream_id")).apply {
                if (tableNow != null) {
                    addProperty("has_archive", ch.int("tv_archive"))
                    addProperty("now_playing", if (start <= now && now < stop) 1 else 0)
                }
            }
        }.sortedBy { it.str("start_timestamp")!!.toLong() }
        val listed = if (tableNow != null) rows else rows.filter { it.str("stop_timestamp")!!.toLong() > now }.take(limit)
        return obj("epg_listings" to JsonArray().apply { listed.forEach(::add) })
    }

    /** The update's "APK": a zip of one text entry from data.json, fixed timestamp. */
    private val apk: ByteArray by lazy {
        // Unlike a real APK, this archive holds no manifest or code, only one text entry, so
        // Android's package installer would reject it.
        ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                z.putNextEntry(ZipEntry("assets/update.txt").apply { setTimeLocal(LocalDateTime.of(2025, 1, 1, 0, 0)) })
                z.write("${upd.str("versionName")}\n${upd.str("apk")}\n".toByteArray(Charsets.UTF_8))
            }
        }.toByteArray()
    }

    private fun onUpdate(path: String) = when (path) {
        "/update.json" -> json(200, upd.copy("versionName", "notes").apply {
            addProperty("versionCode", updateVersionCode)
            addProperty("url", "http://127.0.0.1:${updater!!.address.port}/app-update.apk")
            addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        })
        "/app-update.apk" -> Reply(200, "application/vnd.android.package-archive", apk)
        else -> Reply(404)
    }

    private fun account(u: String?, p: String?) =
        data.arr("accounts").map { it.asJsonObject }.firstOrNull { it.str("username") == u && it.str("password") == p }

    private fun find(key: String, idKey: String, id: String?) =
        data.arr(key).map { it.asJsonObject }.firstOrNull { id != null && it.str(idKey) == id }

    private fun episodes() =
        data.arr("series").flatMap { s -> s.asJsonObject.arr("seasons").flatMap { it.asJsonArray.map { e -> e.asJsonObject } } }

    /** A few KB for a stream: 16 MPEG-TS null packets, or MP4 "ftyp" + "free" boxes; both carry the path. */
    private fun media(path: String, ts: Boolean): ByteArray {
        val text = path.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        if (ts) repeat(16) { cc ->
            out.write(byteArrayOf(0x47, 0x1F, 0xFF.toByte(), (0x10 or cc).toByte()) + ByteArray(184) { text.getOrElse(it) { -1 } })
        } else {
            out.write(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray())
            out.write(byteArrayOf(0, 0, 16, 0) + "free".toByteArray() + ByteArray(4088) { text.getOrElse(it) { 0 } })
        }
        return out.toByteArray()
    }

    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply {
        kv.forEach { (k, v) -> add(k, v as? JsonElement ?: gson.toJsonTree(v)) }
    }

    /** The given keys of this object, a missing one as "". */
    private fun JsonObject.copy(vararg keys: String) = JsonObject().also { r -> keys.forEach { r.add(it, get(it) ?: JsonPrimitive("")) } }
    private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: 0
    private fun JsonObject.arr(k: String) = getAsJsonArray(k) ?: JsonArray()
    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun json(code: Int, body: JsonElement) = Reply(code, "application/json", gson.toJson(body).toByteArray(Charsets.UTF_8))

    companion object {
        /** args: [port] [updatePort]; starts, prints the URL(s), blocks. */
        @JvmStatic fun main(args: Array<String>) {
            val stub = XtreamStub().start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt())
            println(stub.url)
            stub.updater?.let { println("http://127.0.0.1:${it.address.port}/update.json") }
            Thread.currentThread().join()
        }
    }
}
