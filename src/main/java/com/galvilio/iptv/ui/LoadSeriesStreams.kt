/*
 * Returns the repository's series list, calling seriesList without a category argument.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.XtreamRepo

suspend fun loadSeriesStreams(repo: XtreamRepo): List<SeriesStream> = repo.seriesList()
