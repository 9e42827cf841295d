/*
 * Fetches a stream's full programme table for the guide.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.ShortEpgResponse
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun fetchGuideEpg(repo: XtreamRepo, sid: Long?): ShortEpgResponse? {
    // A null sid throws NullPointerException here.
    return repo.simpleEpg(sid!!)
}
