package com.calbevex.iplan.app

/**
 * Forwards page, entityId and remark unchanged to the navigator, null entityId included.
 */
internal class EditRemarkAction(private val navigator: AppNavigator) : (PageId, String?, String) -> Unit {
    override fun invoke(page: PageId, entityId: String?, remark: String) =
        navigator.editRemark(page, entityId, remark)
}
