/*
 * Bundles user feedback text with device, OS, app version and locale details into a serializable
 * record; the companion factory reads these from a Context and Build, so callers supply only the
 * message and the contact.
 */
package com.calbevex.iplan.data

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSubmission(
    val submissionId: String,
    val content: String,
    val contact: String? = null,
    val platform: String,
    val deviceManufacturer: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersion: String,
    val appBuild: String,
    val locale: String,
) {
    companion object {
        /**
         * Each call gets a fresh random submissionId. Content is trimmed, and a contact of only
         * whitespace, such as "  ", trims to empty and is stored as null.
         */
        fun create(context: Context, content: String, contact: String): FeedbackSubmission {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return FeedbackSubmission(
                submissionId = UUID.randomUUID().toString(),
                content = content.trim(),
                contact = contact.trim().takeIf { it.isNotEmpty() },
                platform = "android",
                deviceManufacturer = Build.MANUFACTURER.ifBlank { "unknown" },
                deviceModel = Build.MODEL.ifBlank { "unknown" },
                osVersion = Build.VERSION.RELEASE.ifBlank { "unknown" },
                appVersion = packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "unknown",
                appBuild = PackageInfoCompat.getLongVersionCode(packageInfo).toString(),
                locale = context.resources.configuration.locales[0]?.toLanguageTag() ?: "en",
            )
        }
    }
}
