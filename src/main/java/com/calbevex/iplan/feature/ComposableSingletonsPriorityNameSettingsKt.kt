/*
 * Supplies reusable composable lambdas for save and cancel button labels, a title and a clear
 * icon. The button labels and the icon's description are fixed literals rather than string
 * resources, so they do not change with the device locale.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calbevex.iplan.app.PageId
import com.calbevex.iplan.ui.components.AppIcon
import com.calbevex.iplan.ui.components.IPlanIcon

object ComposableSingletonsPriorityNameSettingsKt {
  @JvmField
  val saveButtonText: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "保存")
  }

  @JvmField
  val cancelButtonText: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = "取消")
  }

  /**
   * The title text is read from PageId.QuadrantNames.
   */
  @JvmField
  val titleText: @Composable() () -> Unit = @Composable {
    Text(text = PageId.QuadrantNames.title)
  }

  @JvmField
  val clearIcon: @Composable() () -> Unit = @Composable {
    IPlanIcon(icon = AppIcon.Close, contentDescription = "清空")
  }
}
