/*
 * Wraps one account's Xtream-style player API. It builds full request URLs from the trimmed server
 * base and the percent-encoded credentials, then passes them to a lazily built Retrofit service.
 * It also builds direct playback URLs without any network call. Category and stream list calls
 * pass failures to the caller, while EPG and detail calls turn any exception into null.
 */
package com.galvilio.iptv.data

import android.net.Uri
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class XtreamRepo(val account: Account) {
    private val base = account.server.trimEnd('/')
    // Percent-encoded, so characters such as & # / ? stay inside the query value or path segment.
    private val username = Uri.encode(account.username)
    private val password = Uri.encode(account.password)

    /**
     * The HTTP client and Retrofit are built on the first API call only, so a repo used just for
     * playback URLs never creates them. Every call passes an absolute URL, so the base URL only
     * has to satisfy Retrofit, which requires the trailing slash.
     */
    private val service: XtreamService by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl("$base/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(XtreamService::class.java)
    }

    /**
     * `extra` must start with '&', e.g. api("get_vod_info", "&vod_id=5") gives
     * ".../player_api.php?username=u&password=p&action=get_vod_info&vod_id=5".
     */
    private fun api(action: String, extra: String = ""): String =
        "$base/player_api.php?username=$username&password=$password&action=$action$extra"

    /**
     * This URL has no action parameter, unlike every URL from api().
     */
    suspend fun authenticate(): XtreamAuth =
        service.auth("$base/player_api.php?username=$username&password=$password")

    suspend fun liveCategories(): List<Category> = service.liveCategories(api("get_live_categories"))
    /**
     * A null categoryId leaves out the filter, so the whole list is requested.
     */
    suspend fun liveStreams(categoryId: String? = null): List<LiveStream> =
        service.liveStreams(api("get_live_streams", categoryId?.let { "&category_id=$it" } ?: ""))

    suspend fun vodCategories(): List<Category> = service.vodCategories(api("get_vod_categories"))
    suspend fun vodStreams(categoryId: String? = null): List<VodStream> =
        service.vodStreams(api("get_vod_streams", categoryId?.let { "&category_id=$it" } ?: ""))

    suspend fun seriesCategories(): List<Category> = service.seriesCategories(api("get_series_categories"))
    suspend fun seriesList(categoryId: String? = null): List<SeriesStream> =
        service.seriesList(api("get_series", categoryId?.let { "&category_id=$it" } ?: ""))

    /**
     * runCatching swallows any network or parsing exception, so callers see null instead of an
     * error.
     */
    suspend fun shortEpg(streamId: Long, limit: Int = 2): ShortEpgResponse? = runCatching {
        service.shortEpg(api("get_short_epg", "&stream_id=$streamId&limit=$limit"))
    }.getOrNull()

    suspend fun simpleEpg(streamId: Long): ShortEpgResponse? = runCatching {
        service.simpleEpg(api("get_simple_data_table", "&stream_id=$streamId"))
    }.getOrNull()

    suspend fun vodInfo(vodId: Long): VodDetail? = runCatching {
        val obj = service.vodInfoRaw(api("get_vod_info", "&vod_id=$vodId"))
        // A missing or non-object "info" gives null rather than an empty VodDetail.
        obj["info"]?.takeIf { it.isJsonObject }?.let { Gson().fromJson(it, VodDetail::class.java) }
    }.getOrNull()

    suspend fun seriesInfo(seriesId: Long): SeriesInfo? = runCatching {
        val obj = service.seriesInfoRaw(api("get_series_info", "&series_id=$seriesId"))
        val gson = Gson()
        // A missing or non-object "info" (servers send [] for none) gives a null detail, keeping the episodes.
        val detail = obj["info"]?.takeIf { it.isJsonObject }?.let { gson.fromJson(it, SeriesDetail::class.java) }
        // A missing or non-array "seasons" gives an empty list.
        val seasons = if (obj.get("seasons")?.isJsonArray == true)
            gson.fromJson(obj.getAsJsonArray("seasons"), Array<SeasonInfo>::class.java).toList()
        else emptyList()
        val episodes = mutableMapOf<String, List<Episode>>()
        val epObj = obj.get("episodes")
        if (epObj != null && epObj.isJsonObject) {
            // Episode lists stay keyed by the server's own keys, and entries that are not arrays
            // are skipped.
            for ((k, v) in epObj.asJsonObject.entrySet()) {
                if (v.isJsonArray) episodes[k] = gson.fromJson(v, Array<Episode>::class.java).toList()
            }
        }
        SeriesInfo(detail, seasons, episodes)
    }.getOrNull()

    /**
     * These use the encoded credentials as path segments, the same as the API query values.
     */
    fun liveUrl(streamId: Long): String = "$base/live/$username/$password/$streamId.ts"
    fun vodUrl(streamId: Long, ext: String?): String =
        "$base/movie/$username/$password/$streamId.${ext ?: "mp4"}"
    fun episodeUrl(episodeId: Long, ext: String?): String =
        "$base/series/$username/$password/$episodeId.${ext ?: "mp4"}"

    // Catch-up / timeshift. `startStr` is "date time" separated by a space; durationMin
    // is how long to play back (at least 1).
    fun timeshiftUrl(streamId: Long, startStr: String, durationMin: Int): String {
        // For "D 13:45:00" with durationMin 0, the result is ".../timeshift/u/p/1/D:13-45/42.ts"
        // for stream 42.
        val parts = startStr.trim().split(" ")
        // Blank input gives an empty date, and a missing time falls back to "00:00:00", which
        // becomes "00-00".
        val date = parts.getOrElse(0) { "" }
        val time = (parts.getOrElse(1) { "00:00:00" }).take(5).replace(":", "-") // HH:mm -> HH-mm
        val dur = durationMin.coerceAtLeast(1)
        return "$base/timeshift/$username/$password/$dur/$date:$time/$streamId.ts"
    }
}
