/*
 * Holds a label's text with the background and foreground colors to draw it.
 */
package com.norbebex.shell

import androidx.compose.ui.graphics.Color

data class MessageTerminalLabel(
    val text: String,
    val background: Color,
    val foreground: Color,
)
