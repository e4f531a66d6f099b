/*
 * The screen-level building blocks that the companion apps share: a filled button, an alert
 * dialog with an icon, title, body and footer, a selection chip, and the style that MenuTheme
 * hands down. The two shape locals are null unless a screen provides a shape; null keeps the
 * Material default.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val localScreenButtonShape = staticCompositionLocalOf<Shape?> { null }

val localScreenDialogShape = staticCompositionLocalOf<Shape?> { null }

/** The style name of the cached appearance, "default" when none applies. */
val LocalScreenStyle = staticCompositionLocalOf { "default" }

object ScreenStyle {
    /** The rounder corners of the "android15" style. */
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(32.dp),
    )
}

/** Prices are shown in the theme's own typography; no font of their own is bundled. */
fun currencyTypography() = Typography()

@Composable
fun ScreenButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = localScreenButtonShape.current ?: ButtonDefaults.shape,
        content = content,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenAlertDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit = {},
    title: @Composable () -> Unit = {},
    text: @Composable () -> Unit,
    footer: @Composable () -> Unit,
    shape: Shape = localScreenDialogShape.current ?: AlertDialogDefaults.shape,
) {
    BasicAlertDialog(onDismissRequest = onDismissRequest, modifier = modifier) {
        Surface(shape = shape, color = AlertDialogDefaults.containerColor) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                icon()
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.headlineSmall,
                    content = title,
                )
                text()
                footer()
            }
        }
    }
}

@Composable
fun SelectionChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: @Composable () -> Unit = {},
    shape: Shape = MaterialTheme.shapes.small,
    border: BorderStroke? = null,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier,
        leadingIcon = leadingIcon,
        shape = shape,
        border = border,
    )
}
