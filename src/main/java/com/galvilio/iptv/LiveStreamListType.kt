/*
 * Gson type token that keeps the List<LiveStream> element type, which is needed to decode saved
 * favourite channels.
 */
package com.galvilio.iptv

import com.google.gson.reflect.TypeToken
import com.galvilio.iptv.data.LiveStream

class LiveStreamListType : TypeToken<List<LiveStream>>()
