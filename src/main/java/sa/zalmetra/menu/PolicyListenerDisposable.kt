/*
 * Unregisters the preferences listener when the owning DisposableEffect leaves composition or
 * restarts, so no change callbacks arrive afterwards.
 */
package sa.zalmetra.menu

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PolicyListenerDisposable(
    private val policy: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        policy.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
