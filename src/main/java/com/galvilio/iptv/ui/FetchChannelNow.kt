package com.galvilio.iptv.ui

import com.galvilio.iptv.data.ShortEpgResponse
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun fetchChannelNow(repo: XtreamRepo, sid: Long): ShortEpgResponse? {
    // Only the programme on now (limit 1); the repository turns a failure into null.
    return repo.shortEpg(sid, 1)
}
