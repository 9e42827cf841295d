/*
 * Loads the VOD streams of one category; any thrown failure becomes null.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun loadAdultMovies(
    repo: XtreamRepo,
    categoryId: String
): List<VodStream>? = runCatching { repo.vodStreams(categoryId) }.getOrNull()
