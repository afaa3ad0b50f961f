/*
 * Holds fixed brand colours and builds a two-stop gradient brush from the start and end colours.
 */
package com.norbebex.shell

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brand colours; GradientColors always runs from gradientStart to gradientEnd.
 */
object NorbeBexBrand {
    val gradientStart = Color(0xFF2BF3E0)
    val gradientEnd = Color(0xFF00A6FF)
    val onGradient = Color(0xFF06242F)
    val primarySoft = Color(0xFFE8FBFF)
    val PrimaryBorder = Color(0xFFB7F3FA)
    val disabledPrimary = Color(0xFFBFC8CA)
    val GradientColors = listOf(gradientStart, gradientEnd)

    /**
     * Returns a new brush on each call; with default offsets the gradient runs from the top-left
     * to the bottom-right of the drawn area.
     */
    fun primaryBrush(): Brush = Brush.linearGradient(GradientColors)
}
