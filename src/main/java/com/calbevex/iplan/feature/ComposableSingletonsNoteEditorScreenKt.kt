/*
 * Each field holds one composable lambda, created once with the object, that draws a single Text
 * from a string resource. The RowScope lambdas fit a button's content slot, and the receiver-less
 * ones fit slots such as a snackbar or dialog text.
 */
package com.calbevex.iplan.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R

object ComposableSingletonsNoteEditorScreenKt {
  @JvmField
  val retryButtonText: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.note_retry))
  }

  @JvmField
  val titleConfirmButtonText: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.note_title_confirm))
  }

  @JvmField
  val imageImportFailedText: @Composable() () -> Unit = @Composable {
    Text(text = stringResource(R.string.note_image_import_failed))
  }

  /**
   * This shows the same retry label as retryButtonText, but it is a separate lambda instance.
   */
  @JvmField
  val saveFailedRetryButtonText: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.note_retry))
  }

  @JvmField
  val leaveWithoutSavingButtonText: @Composable() RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.note_leave_without_saving))
  }

  @JvmField
  val saveFailedText: @Composable() () -> Unit = @Composable {
    Text(text = stringResource(R.string.note_save_failed))
  }
}
