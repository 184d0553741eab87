/*
 * Holds one serializable snapshot of cloud account and sync state; every property has a default,
 * so the class can be constructed with no arguments.
 */
package com.calbevex.iplan.data

import kotlinx.serialization.Serializable

/**
 * With default kotlinx.serialization naming, the snake_case property names are the encoded keys,
 * so renaming a property changes the stored or transferred format.
 */
@Serializable
data class CloudState(
    val user: CloudUser? = null,
    val membership: CloudMembership? = null,
    val needs_verification: Boolean = false,
    val space: CloudSpace = CloudSpace(),
    val spaces: List<CloudSpace> = emptyList(),
    val status: String = "正在读取账号状态",
    val busy: Boolean = false,
    val sync_failed: Boolean = false,
    val sync_upgrade_required: Boolean = false,
    val sync_membership_active: Boolean = false,
    val pending_merge: Boolean = false,
    val guest_conflicts: Int = 0,
    val challenge: CloudChallenge? = null,
    val pending_count: Int = 0,
    val deferred_count: Int = 0,
    val rejected_count: Int = 0,
    val conflicts: List<CloudConflict> = emptyList(),
    val last_success_at: Double? = null,
    val revision: ULong = 0uL,
    val state_version: ULong = 0uL,
    val images: ImageSyncState = ImageSyncState(),
)
