/*
 * Bundles background, border and foreground colors for one session status badge.
 */
package com.norbebex.shell

import androidx.compose.ui.graphics.Color

data class SessionStatusBadgeColors(
    val background: Color,
    val border: Color,
    val foreground: Color,
)
