package com.norbebex.shell

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brand colours; GradientColors always runs from GradientStart to GradientEnd.
 */
object NorbeBexBrand {
    val GradientStart = Color(0xFF2BF3E0)
    val GradientEnd = Color(0xFF00A6FF)
    val OnGradient = Color(0xFF06242F)
    val PrimarySoft = Color(0xFFE8FBFF)
    val PrimaryBorder = Color(0xFFB7F3FA)
    val DisabledPrimary = Color(0xFFBFC8CA)
    val GradientColors = listOf(GradientStart, GradientEnd)

    /**
     * Uses the default linear gradient span, from the top-left corner to the bottom-right corner
     * of the drawn area.
     */
    fun primaryBrush(): Brush = Brush.linearGradient(GradientColors)
}
