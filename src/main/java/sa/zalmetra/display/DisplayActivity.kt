/*
 * Runs the display screen as a full-screen activity that keeps the screen on. onCreate loads
 * AppLanguage before setting content, because the root composable reads AppLanguage.english to
 * choose the layout direction. Each time the window regains focus, the system bars are hidden
 * again.
 */
package sa.zalmetra.display

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class DisplayActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContent so the direction choice sees the loaded language.
        sa.zalmetra.shared.AppLanguage.initialize(this)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent(content = ComposableSingletonsDisplayActivityKt.lambda970477606)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val controller =
                WindowCompat.getInsetsController(window, window.decorView)
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // A swipe from an edge shows the bars only briefly; hiding runs again on every focus
            // gain.
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
