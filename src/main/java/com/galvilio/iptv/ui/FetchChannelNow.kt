package com.galvilio.iptv.ui

import com.galvilio.iptv.data.ShortEpgResponse
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun fetchChannelNow(repo: XtreamRepo, sid: Long): ShortEpgResponse? {
    // Same call as fetchChannelEpg but with 1; exceptions are not caught here.
    return repo.shortEpg(sid, 1)
}
