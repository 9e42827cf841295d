/*
 * Runs the repository's authentication call and returns its result unchanged.
 */
package com.galvilio.iptv.ui

import com.galvilio.iptv.data.XtreamRepo

internal suspend fun requestAuth(repo: XtreamRepo) = repo.authenticate()
