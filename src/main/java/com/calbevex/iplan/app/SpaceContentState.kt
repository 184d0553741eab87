package com.calbevex.iplan.app

/**
 * Internal to the app module; data class gives value equality.
 */
internal data class SpaceContentState(
    val spaceId: String,
    val hasData: Boolean
)
