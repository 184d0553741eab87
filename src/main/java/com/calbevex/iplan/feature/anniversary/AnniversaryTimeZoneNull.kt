package com.calbevex.iplan.feature.anniversary

/** Default content type of every time zone item: none. */
object AnniversaryTimeZoneNull : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
