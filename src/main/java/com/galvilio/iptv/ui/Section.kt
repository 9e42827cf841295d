package com.galvilio.iptv.ui

/** Navigation section kinds. */
enum class Section { HOME, LIVE, GUIDE, CHANNELS, MOVIES, SERIES, MYLIST, RECORDINGS, ADULT, SETTINGS }
