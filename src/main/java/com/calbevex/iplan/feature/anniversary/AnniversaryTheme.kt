package com.calbevex.iplan.feature.anniversary

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

import com.calbevex.iplan.R

// Card themes for an anniversary. Only Sunrise is free; the others require Pro.
// [wire] is the identifier the chosen theme is stored under.
enum class AnniversaryTheme(
    val wire: String,
    @StringRes val label: Int,
    @DrawableRes val image: Int,
    val accentColor: Color,
    val textColor: Color = Color.Black,
) {
    Sunrise("sunrise", R.string.anniversary_card_theme_sunrise, R.drawable.anniversary_card_sunrise, Color(0xFFBD5C33)),
    Ocean("ocean", R.string.anniversary_card_theme_ocean, R.drawable.anniversary_card_ocean, Color(0xFF1A6EA3)),
    Blossom("blossom", R.string.anniversary_card_theme_blossom, R.drawable.anniversary_card_blossom, Color(0xFFAD4575)),
    Meadow("meadow", R.string.anniversary_card_theme_meadow, R.drawable.anniversary_card_meadow, Color(0xFF2E784F)),
    Lavender("lavender", R.string.anniversary_card_theme_lavender, R.drawable.anniversary_card_lavender, Color(0xFF524CA3)),
    Confetti("confetti", R.string.anniversary_card_theme_confetti, R.drawable.anniversary_card_confetti, Color(0xFFBF3D3D)),
    /**
     * On this dark image the text uses white instead of the default black.
     */
    Constellation("constellation", R.string.anniversary_card_theme_constellation, R.drawable.anniversary_card_constellation, Color(0xFFC8DBFF), Color.White),
    /**
     * The stored value is "notebook", not the enum name. Renaming any wire value makes saved cards
     * read back as Sunrise.
     */
    Graffiti("notebook", R.string.anniversary_card_theme_graffiti, R.drawable.anniversary_card_notebook, Color(0xFFFFFFFF), Color.White);

    /**
     * Adding a new entry makes it Pro-only unless this rule changes.
     */
    val requiresPro: Boolean get() = this != Sunrise

    // Downgrade to the default when this theme is locked behind a Pro upgrade.
    fun available(pro: Boolean): AnniversaryTheme = if (requiresPro && !pro) Sunrise else this

    companion object {
        /**
         * Unknown, empty or renamed values fall back to Sunrise rather than failing.
         */
        fun fromWire(value: String): AnniversaryTheme =
            entries.firstOrNull { it.wire == value } ?: Sunrise
    }
}
