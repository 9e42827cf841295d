/*
 * Suspending wrapper that fetches one series' info by id through the repository, adding nothing.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.XtreamRepo

suspend fun loadSeriesInfo(repo: XtreamRepo, seriesId: Long) = repo.seriesInfo(seriesId)
