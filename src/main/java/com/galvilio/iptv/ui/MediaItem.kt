/*
 * Pairs a media entry's optional display fields with a click callback.
 */
package com.galvilio.iptv.ui

private data class MediaItem(val title: String?, val image: String?, val year: String?, val catId: String?, val onClick: () -> Unit)
