/*
 * Keeps the feedback form's draft and send status as Compose state and submits it through
 * CoreRepository. Edits are ignored while sending or after success. canSend gates send, and a
 * failure leaves error set, which blocks further sends until dismissError clears it. Success
 * clears the draft and sets sent for good.
 */
package com.calbevex.iplan.feature.feedback

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.calbevex.iplan.R
import com.calbevex.iplan.data.CoreRepository
import com.calbevex.iplan.data.FeedbackSubmission

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

class FeedbackViewModel : ViewModel() {
    var content by mutableStateOf("")
        private set
    var contact by mutableStateOf("")
        private set
    var sending by mutableStateOf(false)
        private set
    var sent by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Submission for the current draft, kept after a failure so a retry reuses it, and dropped by
     * any edit or by a success.
     */
    private var pending: PendingFeedback? = null

    fun updateContent(value: String) {
        if (!sending && !sent && content != value) {
            content = value
            pending = null
        }
    }

    fun updateContact(value: String) {
        if (!sending && !sent && contact != value) {
            contact = value
            pending = null
        }
    }

    val hasDraft: Boolean get() = content.isNotEmpty() || contact.isNotEmpty()

    /**
     * Limits count code points, not UTF-16 units: 5,000 emoji pass even though the string length
     * is 10,000.
     */
    val canSend: Boolean
        get() = !sending && !sent && error == null && content.isNotBlank() &&
            content.codePointCount(0, content.length) <= ContentLimit &&
            contact.codePointCount(0, contact.length) <= ContactLimit

    fun dismissError() { error = null }

    fun send(context: Context, repository: CoreRepository, userId: String?) {
        if (!canSend) return
        // Set before launching, so a second call is rejected by canSend before the coroutine has
        // started.
        sending = true
        viewModelScope.launch {
            try {
                // A retry after a failure resends the same submission until the draft changes.
                val saved = pending ?: PendingFeedback(
                    FeedbackSubmission.create(context, content, contact),
                    userId,
                ).also { pending = it }
                repository.submitFeedback(saved.submission, saved.userId)
                sent = true
                content = ""
                contact = ""
                pending = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: context.getString(R.string.feedback_send_failed)
            } finally {
                sending = false
            }
        }
    }
}
