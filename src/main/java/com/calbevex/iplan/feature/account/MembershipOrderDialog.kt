package com.calbevex.iplan.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R

/**
 * Takes no receiver, unlike the RowScope button labels below.
 */
private val PaywallOrderTitle: @Composable () -> Unit = { Text(stringResource(R.string.paywall_order_title)) }

private val PaywallRefreshLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paywall_refresh)) }

private val PaywallCloseLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paywall_close)) }

/**
 * Uses the same paywall_close resource as PaywallCloseLabel, so both always read alike.
 */
private val PaywallSecondaryCloseLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paywall_close)) }
