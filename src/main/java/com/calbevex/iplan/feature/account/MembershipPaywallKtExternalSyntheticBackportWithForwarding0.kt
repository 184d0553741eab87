/*
 * Declares an empty internal class with no members, fields or behavior.
 */
package com.calbevex.iplan.feature.account

internal class MembershipPaywallKtExternalSyntheticBackportWithForwarding0
