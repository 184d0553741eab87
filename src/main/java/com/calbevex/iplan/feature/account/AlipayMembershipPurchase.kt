/*
 * Runs an Alipay membership purchase: it creates an order through the repository, launches the
 * Alipay SDK off the main thread when the order is pending and the signed-in user matches, then
 * re-fetches the order to settle its state. Callbacks report each fetched order and the start of
 * checking. The result is a terminal order state, a value derived from the SDK status, or null.
 */
package com.calbevex.iplan.feature.account

import android.app.Activity

import com.alipay.sdk.app.PayTask
import com.calbevex.iplan.data.AlipayOrder
import com.calbevex.iplan.data.AndroidProduct
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.LocalDataStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun purchaseAlipayMembership(
    store: LocalDataStore,
    activity: Activity,
    userId: String,
    product: AndroidProduct,
    onCheckingOrder: () -> Unit,
    onOrderChanged: (AlipayOrder?) -> Unit,
): String? {
    val repository = store.repository
    val order = repository.alipayOrder(userId, product)
        ?: error("支付宝未返回订单")
    // The first notification strips orderString, while later refreshes pass each fetched order as
    // returned.
    onOrderChanged(order.copy(orderString = null))

    val alipayOrderString = order.orderString
    val sdkStatus = if (order.state == "pending" && alipayOrderString != null) {
        val currentUser = store.cloudState.user
        // A user mismatch skips the SDK call but still falls through to polling, with sdkStatus
        // null.
        if (currentUser?.userId != userId) {
            null
        } else {
            withContext(Dispatchers.IO) {
                PayTask(activity).payV2(alipayOrderString, true)["resultStatus"]
            }
        }
    } else {
        null
    }

    onCheckingOrder()
    var refreshedOrder = refreshOrder(repository, userId, order, onOrderChanged)
    // Poll while the order is still pending, unless the payment was cancelled.
    if (sdkStatus != "6001") {
        // This makes at most three more fetches, 1.5 s apart; once the state leaves "pending", the
        // remaining iterations do nothing.
        repeat(3) {
            if (refreshedOrder?.state == "pending") {
                delay(1_500)
                refreshedOrder = refreshOrder(repository, userId, order, onOrderChanged)
            }
        }
    }

    val refreshed = refreshedOrder
    // The refreshed state is accepted only when it has the same order id and a terminal state;
    // otherwise the SDK status decides the result.
    if (refreshed?.id == order.id &&
        refreshed.state in setOf("paid", "membership_expired", "closed", "expired")
    ) {
        return refreshed.state
    }

    return when {
        sdkStatus == "6001" -> "cancelled"
        sdkStatus == "4000" -> "failed"
        refreshedOrder?.state == null -> null
        // A "paid" state reaching this line means the id did not match, so it yields null.
        refreshedOrder?.state == "paid" -> null
        else -> refreshedOrder?.state
    }
}

private suspend fun refreshOrder(
    repository: CoreRepository,
    userId: String,
    order: AlipayOrder,
    onChanged: (AlipayOrder?) -> Unit,
): AlipayOrder? =
    repository.alipayOrder(userId, orderId = order.id).also(onChanged)
