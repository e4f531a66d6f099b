/*
 * Keeps the screen on while enabled is true, and restores the view's earlier setting once the
 * effect ends.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

@Composable
fun MenuScreenAwake(enabled: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, enabled) {
        // Saved so that disposal restores this value instead of forcing the screen off.
        val previous = view.keepScreenOn
        view.keepScreenOn = enabled
        onDispose { view.keepScreenOn = previous }
    }
}
