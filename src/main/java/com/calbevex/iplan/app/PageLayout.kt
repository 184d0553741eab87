/*
 * Layout kinds a PageId can declare; List is the default.
 */
package com.calbevex.iplan.app

enum class PageLayout {
    Detail,
    List,
    Form,
    Statistics,
    Timer,
    Editor,
    Guide,
    Settings
}
