/*
 * Lists highlighter rectangle drawables, each paired with its width-to-height ratio, as one fixed
 * read-only list.
 */
package com.calbevex.iplan.feature.todo

import androidx.annotation.DrawableRes
import com.calbevex.iplan.R

// 高亮矩形资源及其宽高比
internal object HighlighterResources {
    /**
     * Entries follow resource-name order, not aspect order; each aspect is width over height from
     * the drawable size, e.g. 112/24 ≈ 4.667 and 24/452 ≈ 0.0531.
     */
    val values = listOf(
        Resource(R.drawable.highlighter_rect_112x24, 4.6666665f),
        Resource(R.drawable.highlighter_rect_14x24, 0.5833333f),
        Resource(R.drawable.highlighter_rect_226x24, 9.416667f),
        Resource(R.drawable.highlighter_rect_24x112, 0.21428572f),
        Resource(R.drawable.highlighter_rect_24x14, 1.7142857f),
        Resource(R.drawable.highlighter_rect_24x226, 0.10619469f),
        Resource(R.drawable.highlighter_rect_24x28, 0.85714287f),
        Resource(R.drawable.highlighter_rect_24x452, 0.053097345f),
        Resource(R.drawable.highlighter_rect_24x56, 0.42857143f),
        Resource(R.drawable.highlighter_rect_28x24, 1.1666666f),
        Resource(R.drawable.highlighter_rect_452x24, 18.833334f),
        Resource(R.drawable.highlighter_rect_56x24, 2.3333333f),
        Resource(R.drawable.highlighter_rect_904x24, 37.666668f)
    )

    /**
     * id must be a drawable resource id; aspect is a unitless ratio.
     */
    data class Resource(@param:DrawableRes val id: Int, val aspect: Float)
}
