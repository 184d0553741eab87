/*
 * Supplies one reusable RowScope lambda for a button's content. It draws the restore label at 17
 * sp in bold instead of the default text style.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calbevex.iplan.R

object ComposableSingletonsNoteHistoryScreenKt {
  @JvmField
  val restoreButtonText: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      text = stringResource(R.string.note_restore),
      fontSize = 17.sp,
      fontWeight = FontWeight.Bold
    )
  }
}
