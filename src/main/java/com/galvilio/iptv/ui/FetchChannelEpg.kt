package com.galvilio.iptv.ui

import com.galvilio.iptv.data.ShortEpgResponse
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun fetchChannelEpg(repo: XtreamRepo, sid: Long): ShortEpgResponse? {
    // The whole table, past programmes included (the short EPG lists only those not ended), for replay.
    return repo.simpleEpg(sid)
}
