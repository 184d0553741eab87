/*
 * Keeps the labels for the two choices in a sync conflict as lambdas made once and returned by
 * getters: one takes the cloud version, the other keeps this device's version.
 */
package com.calbevex.iplan.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$SyncConflictScreenKt` {
  private var lambda849219287: @Composable RowScope.() -> Unit = {
    Text("采用云端版本")
  }

  private var lambda601730969: @Composable RowScope.() -> Unit = {
    Text("保留本机版本")
  }

  public fun `getLambda$601730969$app`(): @Composable RowScope.() -> Unit {
    return lambda601730969
  }

  public fun `getLambda$849219287$app`(): @Composable RowScope.() -> Unit {
    return lambda849219287
  }
}
