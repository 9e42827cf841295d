/*
 * Fetches VOD categories; errors throw, unlike loadHomeCategories, which returns null instead.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun loadMovieCategories(repo: XtreamRepo): List<Category> =
    repo.vodCategories()
