package com.calbevex.iplan.feature

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal const val NoteDefaultInkRGB = 0x323328
internal const val NoteAttachmentCharacter = '\uFFFC'
internal const val NoteMinimumImageWidth = 0.2f
internal const val NoteMaximumImageWidth = 1f
internal val NoteKnownRunFields = setOf(
    "resourceId", "imageFileName", "imageWidthRatio",
    "bold", "italic", "underline", "foregroundColorRGB", "paragraphAlignment",
    "lineSpacing", "paragraphSpacing",
)

/**
 * Returns null when the key is absent, the value is not a primitive, or it is a non-string
 * primitive such as a number or boolean.
 */
private fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
