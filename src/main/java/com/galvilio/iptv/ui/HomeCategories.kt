/*
 * Fetches VOD categories, yielding null rather than an exception when the call fails.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun loadHomeCategories(repo: XtreamRepo): List<Category>? =
    runCatching { repo.vodCategories() }.getOrNull()
