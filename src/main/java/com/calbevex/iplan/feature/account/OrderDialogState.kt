/*
 * Maps payment order outcomes to dialog states. Each state carries a string resource for its
 * message, whether a loading indicator shows, and whether the user may refresh.
 */
package com.calbevex.iplan.feature.account

import com.calbevex.iplan.R

/**
 * Both flags default to false, so a state sets only those it needs.
 */
enum class OrderDialogState(val message: Int, val loading: Boolean = false, val canRefresh: Boolean = false) {
    /**
     * The positional true here is loading, not canRefresh.
     */
    OpeningAlipay(R.string.paywall_payment_in_progress, true),
    Checking(R.string.paywall_order_checking, true),
    Paid(R.string.paywall_payment_success),
    /**
     * Pending, Rejected, QueryFailed and PaymentUnconfirmed are the only refreshable states.
     */
    Pending(R.string.paywall_order_pending, canRefresh = true),
    Cancelled(R.string.paywall_payment_cancelled),
    Rejected(R.string.paywall_payment_rejected, canRefresh = true),
    Closed(R.string.paywall_order_closed),
    Expired(R.string.paywall_order_expired),
    MembershipExpired(R.string.paywall_order_membership_expired),
    QueryFailed(R.string.paywall_order_query_failed, canRefresh = true),
    PaymentUnconfirmed(R.string.paywall_payment_failed, canRefresh = true),
    QuoteChanged(R.string.paywall_quote_changed),
    NoOrder(R.string.paywall_order_missing);

    companion object {
        // 未知或缺失的结果视为支付未确认。
        fun fromResult(result: String?): OrderDialogState = when (result) {
            "membership_expired" -> MembershipExpired
            "closed" -> Closed
            "expired" -> Expired
            "failed" -> Rejected
            "pending" -> Pending
            "paid" -> Paid
            "cancelled" -> Cancelled
            else -> PaymentUnconfirmed
        }
    }
}
