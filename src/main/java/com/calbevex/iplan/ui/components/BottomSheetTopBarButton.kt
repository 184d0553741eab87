/*
 * Top bar button choices; Automatic resolves to Back or Close by stack depth.
 */
package com.calbevex.iplan.ui.components

internal enum class BottomSheetTopBarButton {
    Automatic, Close, Back
}
