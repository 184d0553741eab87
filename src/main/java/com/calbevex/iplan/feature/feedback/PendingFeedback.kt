/*
 * Holds a feedback submission together with a user id that may be null.
 */
package com.calbevex.iplan.feature.feedback

import com.calbevex.iplan.data.FeedbackSubmission

internal data class PendingFeedback(
    val submission: FeedbackSubmission,
    val userId: String?
)
