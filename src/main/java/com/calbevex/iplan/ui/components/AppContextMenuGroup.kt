/*
 * Models the groups inside a context menu: plain actions, single choice and multiple choice.
 * Selection groups hold option ids and the current pick, and report a new pick through their
 * callback rather than changing it.
 */
package com.calbevex.iplan.ui.components

/**
 * 上下文菜单内部分组模型。
 */
sealed interface AppContextMenuGroup {
    val name: String?

    /** 动作入口组。 */
    data class Action(
        val items: List<AppContextMenuAction>,
        override val name: String? = null
    ) : AppContextMenuGroup

    /** 单选分组。 */
    data class SingleSelection(
        val items: List<AppContextMenuOption>,
        val selectedId: String?,
        override val name: String? = null,
        val onSelect: (String) -> Unit
    ) : AppContextMenuGroup

    /** 多选分组。 */
    data class MultiSelection(
        val items: List<AppContextMenuOption>,
        val selectedIds: Set<String>,
        override val name: String? = null,
        val onSelectionChange: (Set<String>) -> Unit
    ) : AppContextMenuGroup
}
