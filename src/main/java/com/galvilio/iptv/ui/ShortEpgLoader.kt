/*
 * Suspending wrapper that fetches guide data for one stream id through the repository's simpleEpg
 * call.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.XtreamRepo

suspend fun loadShortEpg(repo: XtreamRepo, streamId: Long) = repo.simpleEpg(streamId)
