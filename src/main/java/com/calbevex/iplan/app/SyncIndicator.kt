package com.calbevex.iplan.app

import androidx.compose.ui.graphics.Color

/**
 * Each state maps to one fully opaque ARGB color.
 */
internal enum class SyncIndicator(val color: Color) {
    Working(Color(0xFF007AFF)),
    Complete(Color(0xFF34C759)),
    Attention(Color(0xFFFF9500)),
    Failed(Color(0xFFFF3B30)),
    Inactive(Color(0xFF8E8E93))
}
