/*
 * Suspending wrapper that fetches the VOD category list from the repository with no processing of
 * its own.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.XtreamRepo

suspend fun loadVodCategories(repo: XtreamRepo) = repo.vodCategories()
