/*
 * Applies the brand's Material 3 light color scheme to composable content and provides a button
 * filled with the brand gradient. The scheme is built once at file level and handed to
 * MaterialTheme. The button shows its gradient by drawing a background modifier behind a Material
 * Button whose own container colors are transparent.
 */
package com.norbebex.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Primary and its container take the gradient's end and start colors, so stock Material components
 * tint to match the gradient button.
 */
private val NorbeBexColorScheme = lightColorScheme(
    primary = NorbeBexBrand.gradientEnd,
    onPrimary = NorbeBexBrand.onGradient,
    primaryContainer = NorbeBexBrand.gradientStart,
    onPrimaryContainer = NorbeBexBrand.onGradient,
    secondary = Color(0xFF008EB9),
    onSecondary = Color.White,
    secondaryContainer = NorbeBexBrand.primarySoft,
    onSecondaryContainer = NorbeBexBrand.onGradient,
    background = Color(0xFFF7FBFC),
    onBackground = Color(0xFF171717),
    surface = Color.White,
    onSurface = Color(0xFF171717)
)

@Composable
fun NorbeBexAppTheme(content: @Composable () -> Unit) {
    // Only colors are overridden; typography and shapes keep Material defaults.
    MaterialTheme(
        colorScheme = NorbeBexColorScheme,
        content = content
    )
}

@Composable
fun NorbeBexGradientButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(16.dp),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    contentColor: Color = NorbeBexBrand.onGradient,
    disabledContainerColor: Color = NorbeBexBrand.disabledPrimary,
    content: @Composable RowScope.() -> Unit
) {
    // The background is chained after the caller's modifier, so caller padding shrinks the filled
    // area; one shape is shared so the fill matches the button's corners.
    Button(
        onClick = onClick,
        modifier = modifier.then(
            if (enabled) {
                Modifier.background(NorbeBexBrand.primaryBrush(), shape = shape)
            } else {
                // When disabled, this flat color replaces the gradient and content is forced white
                // regardless of contentColor.
                Modifier.background(disabledContainerColor, shape = shape)
            }
        ),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = contentColor,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Color.White
        ),
        contentPadding = contentPadding,
        content = content
    )
}
