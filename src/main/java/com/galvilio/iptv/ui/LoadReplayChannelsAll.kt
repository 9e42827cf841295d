/*
 * Asks the repository for live streams, passing a null category argument.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.LiveStream
import com.galvilio.iptv.data.XtreamRepo

suspend fun loadReplayChannelsAll(repo: XtreamRepo): List<LiveStream> = repo.liveStreams(null)
