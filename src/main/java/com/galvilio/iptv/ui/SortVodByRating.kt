/*
 * Orders VOD streams highest rating first; null or unparseable ratings count as 0.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.VodStream

fun sortVodByRating(list: List<VodStream>): List<VodStream> =
    list.sortedByDescending { it.rating?.toFloatOrNull() ?: 0f }
