/*
 * Orders series highest rating first; null or unparseable ratings count as 0.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.SeriesStream

fun sortSeriesByRating(list: List<SeriesStream>): List<SeriesStream> =
    list.sortedByDescending { it.rating?.toFloatOrNull() ?: 0f }
