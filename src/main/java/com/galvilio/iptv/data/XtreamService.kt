/*
 * Declares Retrofit GET endpoints that each take a complete URL through @Url, which overrides the
 * builder's base URL. XtreamRepo builds every URL. Gson turns response bodies into the return
 * types. The two raw variants return untyped JsonObject so parts can be parsed one by one.
 */
package com.galvilio.iptv.data

import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Url

interface XtreamService {
    @GET
    suspend fun auth(@Url url: String): XtreamAuth

    @GET
    suspend fun liveCategories(@Url url: String): List<Category>

    @GET
    suspend fun liveStreams(@Url url: String): List<LiveStream>

    @GET
    suspend fun vodCategories(@Url url: String): List<Category>

    @GET
    suspend fun vodStreams(@Url url: String): List<VodStream>

    @GET
    suspend fun seriesCategories(@Url url: String): List<Category>

    @GET
    suspend fun seriesList(@Url url: String): List<SeriesStream>

    /**
     * shortEpg and simpleEpg differ only in the action their URL names, and both decode into
     * ShortEpgResponse.
     */
    @GET
    suspend fun shortEpg(@Url url: String): ShortEpgResponse

    @GET
    suspend fun simpleEpg(@Url url: String): ShortEpgResponse

    @GET
    suspend fun vodInfoRaw(@Url url: String): JsonObject

    @GET
    suspend fun seriesInfoRaw(@Url url: String): JsonObject
}
