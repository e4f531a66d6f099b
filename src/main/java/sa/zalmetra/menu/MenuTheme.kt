/*
 * Builds the app's Material theme from an appearance snapshot stored as JSON in the
 * "screen-appearance" preferences, and recomposes whenever that snapshot changes. A preference
 * listener keeps a remembered state in step with the stored string. A new string is decoded once,
 * and an absent or undecodable snapshot falls back to the fixed light scheme, the "default" style
 * and no header color. The header color and style name go out through composition locals around
 * MaterialTheme.
 */
package sa.zalmetra.menu

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject
import sa.zalmetra.shared.LocalScreenStyle
import sa.zalmetra.shared.ScreenAppearance
import sa.zalmetra.shared.ScreenStyle
import sa.zalmetra.shared.currencyTypography

/**
 * Header color from the decoded appearance; null when no snapshot decodes.
 */
val LocalScreenHeader = staticCompositionLocalOf<Color?> { null }

@Composable
fun MenuTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val preferences = context.getSharedPreferences("screen-appearance", Context.MODE_PRIVATE)
    // Holds the raw JSON string, or null when unset, and is recreated only if the preferences
    // instance changes.
    val snapshot = remember(preferences) { mutableStateOf(preferences.getString("snapshot", null)) }
    // Unregistering on dispose stops the listener from writing into state after this theme leaves
    // composition or the preferences instance changes.
    DisposableEffect(preferences) {
        // A null key means the preferences were cleared.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "snapshot") snapshot.value = preferences.getString("snapshot", null)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val state = snapshot.value
    // Decoding reruns only when the string changes; malformed JSON or a decode failure yields
    // null, the same as no snapshot.
    val appearance = remember(state) {
        state?.let { runCatching { ScreenAppearance.decode(JSONObject(it)) }.getOrNull() }
    }
    val fallback = lightColorScheme(
        primary = Color(0xFF37474F),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE2E9E7),
        onPrimaryContainer = Color(0xFF263238),
        secondary = Color(0xFF806440),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFEDE3D6),
        onSecondaryContainer = Color(0xFF493923),
        background = Color(0xFFFAF9F6),
        surface = Color(0xFFFAF9F6),
        onSurface = Color(0xFF263238),
        surfaceVariant = Color(0xFFE7E9E5),
        onSurfaceVariant = Color(0xFF52605B),
        surfaceTint = Color(0xFF37474F),
        outline = Color(0xFF77827A),
        outlineVariant = Color(0xFFD4D9D1),
        surfaceContainer = Color(0xFFF1F2ED),
        surfaceContainerHigh = Color(0xFFEBEDE8),
        surfaceContainerHighest = Color(0xFFE7E9E5),
        surfaceContainerLow = Color(0xFFF6F6F1),
        surfaceContainerLowest = Color.White,
    )
    CompositionLocalProvider(
        LocalScreenHeader provides appearance?.header,
        LocalScreenStyle provides (appearance?.style ?: "default"),
    ) {
        MaterialTheme(
            colorScheme = appearance?.colors ?: fallback,
            shapes = if (appearance?.style == "android15") ScreenStyle.shapes else MaterialTheme.shapes,
            typography = currencyTypography(),
            content = content,
        )
    }
}
