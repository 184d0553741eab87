/*
 * Holds a cloud space's id, optional owner and label for serialization.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * Default values let decoding succeed when any field is missing.
 */
@Serializable
data class CloudSpace(val id: String = "", val owner: String? = null, val label: String = "")
