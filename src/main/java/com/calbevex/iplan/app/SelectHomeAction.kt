/*
 * Exposes the preferences' selectHome as a (HomePage) -> Unit function value.
 */
package com.calbevex.iplan.app

class SelectHomeAction(private val preferences: AppPreferences) : (HomePage) -> Unit {
    override fun invoke(home: HomePage) = preferences.selectHome(home)
}
