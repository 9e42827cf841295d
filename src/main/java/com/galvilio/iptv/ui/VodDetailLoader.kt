/*
 * Suspending wrapper that fetches one VOD item's info by id through the repository's vodInfo call.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.XtreamRepo

suspend fun loadVodDetail(repo: XtreamRepo, id: Long) = repo.vodInfo(id)
