/*
 * Pairs a decoded bitmap with its width-to-height ratio.
 */
package com.calbevex.iplan.feature.calendar

import android.graphics.Bitmap

data class CalendarTexture(val aspect: Float, val bitmap: Bitmap)
