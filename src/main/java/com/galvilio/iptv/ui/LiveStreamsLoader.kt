/*
 * Suspending wrapper that fetches live streams through the repository, passing the nullable
 * category id unchanged.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.XtreamRepo

suspend fun loadLiveStreams(repo: XtreamRepo, catId: String?) = repo.liveStreams(catId)
