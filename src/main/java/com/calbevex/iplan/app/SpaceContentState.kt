package com.calbevex.iplan.app

/**
 * Top-level private keeps this class within this file; data class gives value equality.
 */
private data class SpaceContentState(
    val spaceId: String,
    val hasData: Boolean
)
