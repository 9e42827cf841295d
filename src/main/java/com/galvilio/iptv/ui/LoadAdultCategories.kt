/*
 * Loads VOD categories; any thrown failure, cancellation included, becomes null.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.Category
import com.galvilio.iptv.data.XtreamRepo

internal suspend fun loadAdultCategories(repo: XtreamRepo): List<Category>? =
    runCatching { repo.vodCategories() }.getOrNull()
