/*
 * Image preview state: a bitmap, a failure flag, or neither by default.
 */
package com.calbevex.iplan.feature

import android.graphics.Bitmap

data class NoteImagePreview(val bitmap: Bitmap? = null, val failed: Boolean = false)
