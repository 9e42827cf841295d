/*
 * Stably orders series by category rank; categories missing from rank sort as 2.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.SeriesStream

fun sortSeriesByRank(
    seriesList: List<SeriesStream>,
    rank: Map<String, Int>
): List<SeriesStream> {
    return seriesList.sortedBy { rank[it.categoryId] ?: 2 }
}
