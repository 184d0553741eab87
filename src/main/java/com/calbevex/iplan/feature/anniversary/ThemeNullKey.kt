/*
 * Supplies a key function that returns null for every item, whatever is passed in.
 */
package com.calbevex.iplan.feature.anniversary

internal object ThemeNullKey : (Any?) -> Any? {
    override fun invoke(anniversaryTheme: Any?) = null
}
