/*
 * Fetches the streams for category cid, yielding null rather than throwing on failure.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun loadHomeFilms(
    repo: XtreamRepo,
    cid: String
): List<VodStream>? = runCatching { repo.vodStreams(cid) }.getOrNull()
