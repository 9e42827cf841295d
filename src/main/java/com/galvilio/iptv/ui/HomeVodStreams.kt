package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo

// Returns null instead of throwing when the request fails.
internal suspend fun loadHomeVodStreams(
    repo: XtreamRepo,
    cid: String
): List<VodStream>? = runCatching { repo.vodStreams(cid) }.getOrNull()
