/*
 * Holds the paywall's fixed pieces of composable UI as lambdas in one object. Each lambda is
 * created once when the object loads, kept in a private property, and handed out unchanged by a
 * matching public getter. Four of them draw a single line of text from a string resource inside a
 * RowScope, one draws the close icon, and one draws a review page for a pager.
 */
package com.calbevex.iplan.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbevex.iplan.R
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanIcon

object `ComposableSingletons$MembershipPaywallKt` {
  /**
   * Label for reloading the catalog, tinted with the feature accent instead of the secondary ink
   * used by the other text labels here.
   */
  private var lambda1110967017: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.paywall_reload_catalog), color = FeatureAccent)
  }

  /**
   * Close icon drawn at 20 dp; its content description comes from a string resource so it has an
   * accessible name without any visible text.
   */
  private var lambda1808266689: @Composable () -> Unit = {
    IPlanIcon(
      AppIcon.Close,
      contentDescription = stringResource(R.string.paywall_close),
      modifier = Modifier.size(20.dp)
    )
  }

  /**
   * Draws one review page, where pageIndex picks a string resource ID from Reviews, so the pager
   * must show no more pages than Reviews holds; page 0 shows the first entry.
   */
  private var lambda_1576390668: @Composable PagerScope.(Int) -> Unit = { pageIndex ->
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // The stars are decorative and hidden from accessibility services.
      Text(
        "★★★★★",
        modifier = Modifier.clearAndSetSemantics {},
        color = ReviewAccent,
        fontSize = 21.sp,
        letterSpacing = 1.sp
      )
      // Review text sits 12 dp below the stars, centered at 14 sp with a 20 sp line height for
      // reviews that wrap.
      Text(
        text = stringResource(Reviews[pageIndex]),
        modifier = Modifier.Companion.padding(top = 12.dp),
        color = SecondaryInk,
        fontSize = 14.sp,
        textAlign = TextAlign.Companion.Center,
        lineHeight = 20.sp
      )
    }
  }

  /**
   * The privacy, terms and order labels share the secondary ink.
   */
  private var lambda_595400768: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.paywall_privacy), color = SecondaryInk)
  }

  private var lambda1897156983: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.paywall_terms), color = SecondaryInk)
  }

  private var lambda126093723: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.paywall_view_order), color = SecondaryInk)
  }

  /**
   * Each getter returns the stored instance, so repeated calls give back the same lambda.
   */
  public fun `getLambda$_1110967017$app`(): @Composable RowScope.() -> Unit {
    return lambda1110967017
  }

  public fun `getLambda$_1576390668$app`(): @Composable PagerScope.(Int) -> Unit {
    return lambda_1576390668
  }

  public fun `getLambda$_1808266689$app`(): @Composable () -> Unit {
    return lambda1808266689
  }

  public fun `getLambda$_595400768$app`(): @Composable RowScope.() -> Unit {
    return lambda_595400768
  }

  public fun `getLambda$126093723$app`(): @Composable RowScope.() -> Unit {
    return lambda126093723
  }

  public fun `getLambda$1897156983$app`(): @Composable RowScope.() -> Unit {
    return lambda1897156983
  }
}
