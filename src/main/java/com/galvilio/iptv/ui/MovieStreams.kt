/*
 * Fetches VOD streams without passing a category id; a failing call throws.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun loadMovieStreams(repo: XtreamRepo): List<VodStream> =
    repo.vodStreams()
