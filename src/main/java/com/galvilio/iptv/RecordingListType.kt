/*
 * Gson type token that keeps the List<Recording> element type, which is needed to decode saved
 * recordings.
 */
package com.galvilio.iptv

import com.google.gson.reflect.TypeToken
import com.galvilio.iptv.data.Recording

class RecordingListType : TypeToken<List<Recording>>()
