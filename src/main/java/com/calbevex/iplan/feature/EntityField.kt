/*
 * Holds one field's key, title, input type, nullability, optional related CoreKind and option
 * pairs.
 */
package com.calbevex.iplan.feature

import com.calbevex.iplan.data.CoreKind

internal data class EntityField(
    val key: String, val title: String, val input: InputType = InputType.Text,
    val nullable: Boolean = false, val relation: CoreKind? = null,
    val options: List<Pair<String, String>> = emptyList(),
)
