package com.calbevex.iplan.app

import androidx.compose.ui.graphics.Color

/**
 * Visible only in this file; each state maps to one fully opaque ARGB color.
 */
private enum class SyncIndicator(val color: Color) {
    Working(Color(0xFF007AFF)),
    Complete(Color(0xFF34C759)),
    Attention(Color(0xFFFF9500)),
    Failed(Color(0xFFFF3B30)),
    Inactive(Color(0xFF8E8E93))
}
