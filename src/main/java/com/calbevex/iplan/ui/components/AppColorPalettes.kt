/*
 * Holds two fixed palettes of color presets. Each preset pairs a hex color literal with a string
 * resource id for its label. Both lists keep their written order, and each holds fourteen entries.
 */
package com.calbevex.iplan.ui.components

import com.calbevex.iplan.R

/**
 * As a Kotlin object, it is created on first access, so both lists are built once and shared by
 * every caller.
 */
object AppColorPalettes {
    /**
     * Each literal fits in 24 bits, so the top byte of the Int is zero, and any alpha has to be
     * added where the value becomes a color.
     */
    val default = listOf(
        AppColorPreset(0xF0ADA0, R.string.nice_color_red_taohong),
        AppColorPreset(0xF25A47, R.string.nice_color_red_guihong),
        AppColorPreset(0xF03F24, R.string.nice_color_red_yanzhihong),
        AppColorPreset(0xF7E8AA, R.string.nice_color_yellow_xingren),
        AppColorPreset(0xFCD337, R.string.nice_color_yellow_ningmeng),
        AppColorPreset(0xE4BF11, R.string.nice_color_yellow_xiangjiao),
        AppColorPreset(0xC6DFC8, R.string.nice_color_green_cuilv),
        AppColorPreset(0x229453, R.string.nice_color_green_congque),
        AppColorPreset(0x43B244, R.string.nice_color_green_xianlv),
        AppColorPreset(0xB0D5DF, R.string.nice_color_blue_lake),
        AppColorPreset(0x29B7CB, R.string.nice_color_blue_weilan),
        AppColorPreset(0x134857, R.string.nice_color_blue_canglan),
        AppColorPreset(0x1E131D, R.string.nice_color_purple_wumei),
        AppColorPreset(0x813C85, R.string.nice_color_purple_jiegeng),
    )

    /**
     * A separate set of fourteen presets whose labels come from the highlighter_ string resources
     * rather than the nice_color_ ones.
     */
    val highlighter = listOf(
        AppColorPreset(0xF15151, R.string.highlighter_color_red_light),
        AppColorPreset(0xE72424, R.string.highlighter_color_red),
        AppColorPreset(0xF0950D, R.string.highlighter_color_orange_vibrant),
        AppColorPreset(0xED7526, R.string.highlighter_color_orange_normal),
        AppColorPreset(0xE5E915, R.string.highlighter_color_yellow),
        AppColorPreset(0x12DB1F, R.string.highlighter_color_green_warm),
        AppColorPreset(0x00D572, R.string.highlighter_color_green_cold),
        AppColorPreset(0x22E1D4, R.string.highlighter_color_cyan),
        AppColorPreset(0x3488E7, R.string.highlighter_color_blue_sky),
        AppColorPreset(0x3E2BEA, R.string.highlighter_color_blue_sea),
        AppColorPreset(0xD04EE7, R.string.highlighter_color_purple),
        AppColorPreset(0xE34CA1, R.string.highlighter_color_pink),
        AppColorPreset(0xF478B2, R.string.highlighter_color_pink_light),
        AppColorPreset(0xA0A0A0, R.string.highlighter_color_gray),
    )
}
