/*
 * Returns series categories from the repository, the same call as loadSeriesCategories.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.XtreamRepo

suspend fun loadSeriesCatsCategories(repo: XtreamRepo): List<Category> =
    repo.seriesCategories()
