/*
 * Returns the series categories straight from the repository's seriesCategories call.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.XtreamRepo

suspend fun loadSeriesCategories(repo: XtreamRepo): List<Category> = repo.seriesCategories()
