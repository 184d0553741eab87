/*
 * Forwards each chosen Feature unchanged to navigator.openFeature as a function value.
 */
package com.calbevex.iplan.app

internal class OpenFeatureAction(
    private val navigator: AppNavigator,
) : (Feature) -> Unit {
    override fun invoke(feature: Feature) {
        navigator.openFeature(feature)
    }
}
