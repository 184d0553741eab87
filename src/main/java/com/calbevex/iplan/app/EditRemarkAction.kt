package com.calbevex.iplan.app

/**
 * Forwards page, plannerId and remark unchanged to the navigator, null plannerId included.
 */
internal class EditRemarkAction(private val navigator: AppNavigator) : (PageId, String?, String) -> Unit {
    override fun invoke(page: PageId, plannerId: String?, remark: String) =
        navigator.editRemark(page, plannerId, remark)
}
