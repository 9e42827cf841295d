package com.galvilio.iptv.ui

import com.galvilio.iptv.data.ShortEpgResponse
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun fetchChannelEpg(repo: XtreamRepo, sid: Long): ShortEpgResponse? {
    // Passes 2 where fetchChannelNow passes 1; exceptions propagate to the caller.
    return repo.shortEpg(sid, 2)
}
