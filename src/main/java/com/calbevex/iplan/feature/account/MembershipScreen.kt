/*
 * Shows the membership paywall: the product catalog loads while the app is in the foreground, the
 * signed-in user's latest Alipay order is fetched, and the user can pick a product and start an
 * Alipay payment whose progress appears in an order dialog. MembershipScreen works out a user id
 * that counts as signed in and keys MembershipPage on it. MembershipPage keeps catalog, selection,
 * order and dialog state in Compose state. The dialog state gates both order queries and
 * purchases. Any order seen as paid or membership_expired triggers a membership refresh.
 */
package com.calbevex.iplan.feature.account

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import com.calbevex.iplan.R
import com.calbevex.iplan.data.AlipayOrder
import com.calbevex.iplan.data.AndroidProduct
import com.calbevex.iplan.data.LocalDataStore
import com.calbevex.iplan.data.LocalDataStoreOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun MembershipScreen(
    onBack: () -> Unit,
    onAccount: () -> Unit,
) {
    val store = LocalDataStoreOwner.current
    val uiState = store.cloudState
    // The id is null when there is no user, or while the account still needs verification or has a
    // pending merge, so those users are treated as signed out.
    val signedInUserId = uiState.user
        ?.userId
        ?.takeIf { uiState.user != null && !uiState.needs_verification && !uiState.pending_merge }

    // Changing the id gives MembershipPage a new identity, so its remembered catalog, order and
    // dialog state are discarded and loading starts again for the new user.
    key(signedInUserId) {
        MembershipPage(
            store = store,
            userId = signedInUserId,
            onBack = onBack,
            onAccount = onAccount,
        )
    }
}

@Composable
private fun MembershipPage(
    store: LocalDataStore,
    userId: String?,
    onBack: () -> Unit,
    onAccount: () -> Unit,
) {
    val context = LocalContext.current
    // The result is null when no Activity wraps the context. For a signed-in user this keeps the
    // purchase button disabled.
    val activity = remember(context) {
        // Walk the wrapper chain to find the hosting activity.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
    }
    val coroutineScope = rememberCoroutineScope()
    val appInForeground = store.isAppInForeground
    val membership = store.cloudState.membership
    val hasActiveLifetime = membership?.active == true && membership.type == "lifetime"
    val timing = remember { PaywallOpenTiming() }
    var products by remember { mutableStateOf<List<AndroidProduct>?>(null) }
    var productsLoading by remember { mutableStateOf(false) }
    var productReloadVersion by remember { mutableIntStateOf(0) }
    var catalogError by remember { mutableStateOf(false) }
    var selectedProductId by rememberSaveable { mutableStateOf<String?>(null) }
    // The saved id wins if it is still in the list, then a product flagged as default. The first
    // product is used only when no product carries any flag. For example, flags false and false
    // give no selection, and the button stays disabled.
    val selectedProduct = products?.let { items ->
        items.firstOrNull { it.id == selectedProductId }
            ?: items.firstOrNull { it.isDefaultSelected == true }
            ?: items.firstOrNull()?.takeIf { items.none { it.isDefaultSelected != null } }
    }
    var order by remember { mutableStateOf<AlipayOrder?>(null) }
    var orderDialogState by remember { mutableStateOf<OrderDialogState?>(null) }
    var activeOrderId by remember { mutableStateOf<String?>(null) }
    val orderQueryInFlight = orderDialogState?.loading == true

    // Runs again when the app returns to the foreground or when a retry or offer change bumps
    // productReloadVersion. The loading flag is cleared only after a successful load, so a failed
    // reload keeps purchase disabled.
    LaunchedEffect(appInForeground, productReloadVersion) {
        if (!appInForeground) return@LaunchedEffect
        catalogError = false
        timing.log("load_start")
        try {
            val loaded = store.repository.androidProducts(productsLoading)
            products = loaded
            productsLoading = false
            timing.log("android_catalog", "products=${loaded.size}")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Products from an earlier successful load are kept. The error state takes priority
            // over them in paywallStatusRes.
            catalogError = true
            timing.log("android_catalog_failed", "error=${error::class.java.simpleName}")
        }
    }

    LaunchedEffect(userId, appInForeground, orderQueryInFlight) {
        // Skipped while any order dialog is open, so this background fetch cannot overwrite the
        // order a dialog is reporting on.
        if (userId == null || !appInForeground || orderQueryInFlight || orderDialogState != null) return@LaunchedEffect
        try {
            val nextOrder = store.repository.alipayOrder(userId)
            order = nextOrder
            refreshMembershipForOrder(store, timing, nextOrder)
            timing.log("alipay_order", "state=${nextOrder?.state ?: "none"}")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            timing.log("alipay_order_failed", "error=${error::class.java.simpleName}")
        }
    }

    LaunchedEffect(Unit) {
        // Waits for two frame callbacks before logging, so the timing marks a frame that has
        // actually been produced.
        repeat(2) { withFrameNanos { } }
        timing.log("native_first_frame")
    }

    LaunchedEffect(products != null) {
        if (products == null) return@LaunchedEffect
        repeat(2) { withFrameNanos { } }
        timing.log("native_products_first_frame")
    }

    // A null orderId asks the repository for the user's current order, and any other value asks
    // for that specific order. Calls made while a query is already running are ignored.
    fun checkOrder(orderId: String?) {
        if (userId == null) return
        // Skip while the order dialog is still busy.
        if (orderDialogState?.loading == true) return
        activeOrderId = orderId
        orderDialogState = OrderDialogState.Checking
        coroutineScope.launch {
            try {
                val nextOrder = store.repository.alipayOrder(userId, orderId = orderId)
                order = nextOrder
                // Keeps the requested id when nothing comes back, so the dialog's refresh asks for
                // the same order again.
                activeOrderId = nextOrder?.id ?: orderId
                refreshMembershipForOrder(store, timing, nextOrder)
                orderDialogState = if (nextOrder == null) {
                    OrderDialogState.NoOrder
                } else {
                    OrderDialogState.fromResult(nextOrder.state)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                orderDialogState = OrderDialogState.QueryFailed
                timing.log("alipay_order_failed", "error=${error::class.java.simpleName}")
            }
        }
    }

    // Order matters here. For example, a catalog error shows the failure text even when products
    // from an earlier load exist. An empty list gives the empty message, while null still means
    // loading.
    val paywallStatusRes = when {
        catalogError -> R.string.paywall_catalog_failed
        hasActiveLifetime -> R.string.paywall_lifetime_active
        products == null -> R.string.paywall_loading
        products.isNullOrEmpty() -> R.string.paywall_empty
        else -> null
    }
    // A signed-out user may tap without a hosting activity, because the tap then only opens the
    // account screen.
    MembershipPaywall(
        products = products.orEmpty(),
        selectedId = selectedProduct?.id,
        status = paywallStatusRes,
        action = R.string.paywall_purchase,
        actionEnabled = !orderQueryInFlight &&
            !hasActiveLifetime &&
            !catalogError &&
            !productsLoading &&
            selectedProduct != null &&
            (userId == null || activity != null),
        onBack = onBack,
        onSelect = { selectedProductId = it },
        onAction = {
            if (orderDialogState == null && !hasActiveLifetime && !catalogError && !productsLoading && selectedProduct != null) {
                // The guards are checked again at tap time because state may have changed since
                // the button was enabled, and here any open dialog also blocks the tap.
                when {
                    userId == null -> onAccount()
                    // Nothing happens if the store's current user no longer matches the id this
                    // page was built for.
                    activity != null -> if (store.cloudState.user?.userId == userId) {
                        val paymentUserId = userId
                        val paymentProduct = selectedProduct
                        // Cleared so that the refresh after payment only acts on an order that
                        // this purchase itself reported.
                        activeOrderId = null
                        orderDialogState = OrderDialogState.OpeningAlipay
                        coroutineScope.launch {
                            try {
                                val paymentState = purchaseAlipayMembership(
                                    store = store,
                                    activity = activity,
                                    userId = paymentUserId,
                                    product = paymentProduct,
                                    onCheckingOrder = {
                                        orderDialogState = OrderDialogState.Checking
                                    },
                                    onOrderChanged = { knownOrder ->
                                        if (knownOrder != null) {
                                            // Keep the created order so its status can be checked later.
                                            order = knownOrder
                                            activeOrderId = knownOrder.id
                                        }
                                    },
                                )
                                // Passes null, which skips the refresh, unless the stored order is
                                // the one reported during this purchase.
                                refreshMembershipForOrder(store, timing, order?.takeIf { it.id == activeOrderId })
                                orderDialogState = OrderDialogState.fromResult(paymentState)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                // Only an error message ending in this offer_changed marker
                                // triggers a catalog reload, which also disables purchase until it
                                // finishes. Any other failure is shown as an unconfirmed payment.
                                if (error.message?.endsWith("(offer_changed, HTTP 409)") == true) {
                                    productsLoading = true
                                    productReloadVersion += 1
                                    orderDialogState = OrderDialogState.QuoteChanged
                                } else {
                                    orderDialogState = OrderDialogState.PaymentUnconfirmed
                                }
                                timing.log("alipay_payment_failed", "error=${error::class.java.simpleName}")
                            }
                        }
                    }
                }
            }
        },
        onViewOrder = {
            checkOrder(null)
        }.takeIf { userId != null && order != null },
        retry = {
            productsLoading = true
            productReloadVersion += 1
        }.takeIf { catalogError && !orderQueryInFlight },
    )

    // Closing sets the state back to null, which lets the background order fetch run again.
    // Refresh rechecks the order tracked by activeOrderId.
    orderDialogState?.let { state ->
        MembershipOrderDialog(
            state = state,
            onRefresh = { checkOrder(activeOrderId) },
            onClose = { orderDialogState = null },
        )
    }
}

private suspend fun refreshMembershipForOrder(
    store: LocalDataStore,
    timing: PaywallOpenTiming,
    order: AlipayOrder?,
) {
    // A null order, or any other state, returns without a refresh.
    if (order?.state !in setOf("paid", "membership_expired")) return
    try {
        store.repository.refreshMembership()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        timing.log("membership_refresh_failed", "error=${error::class.java.simpleName}")
    }
}
