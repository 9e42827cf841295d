/*
 * Fetches the series list for one category ID from the repository.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.SeriesStream
import com.galvilio.iptv.data.XtreamRepo

suspend fun loadSeriesCatList(repo: XtreamRepo, catId: String): List<SeriesStream> =
    repo.seriesList(catId)
