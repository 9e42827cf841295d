/*
 * Gson type token that keeps the List<SeriesStream> element type, which is needed to decode saved
 * favourite series.
 */
package com.galvilio.iptv

import com.google.gson.reflect.TypeToken
import com.galvilio.iptv.data.SeriesStream

class SeriesListType : TypeToken<List<SeriesStream>>()
