/*
 * Holds five composable lambdas as fields of a single object, each showing one Text read from a
 * string resource, so every caller reuses the same lambda instance.
 */
package com.calbevex.iplan.feature.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calbevex.iplan.R

object ComposableSingletonsAndroidUpdateDialog {
    internal val lambda_873778522: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.android_update_later))
    }

    internal val lambda_1291667224: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.android_update_download))
    }

    /**
     * Unlike the other four, this lambda has no RowScope receiver, so it only fits a plain
     * composable slot.
     */
    internal val lambda_818275969: @Composable (() -> Unit) = {
        Text(stringResource(R.string.android_update_available))
    }

    internal val lambda_1771906266: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.android_update_retry))
    }

    internal val lambda_1960342641: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.android_update_install))
    }
}
