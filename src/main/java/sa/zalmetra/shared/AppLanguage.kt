/*
 * Holds the app's language choice. english is Compose state, so every composable that reads it,
 * directly or through tr, recomposes when it changes. The choice is kept in the "app-language"
 * preferences: initialize loads it before content is set, and toggle flips and stores it.
 */
package sa.zalmetra.shared

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppLanguage {
    var english by mutableStateOf(false)
        private set

    private fun preferences(context: Context) =
        context.getSharedPreferences("app-language", Context.MODE_PRIVATE)

    fun initialize(context: Context) {
        english = preferences(context).getBoolean("english", false)
    }

    fun toggle(context: Context) {
        english = !english
        preferences(context).edit().putBoolean("english", english).apply()
    }
}
