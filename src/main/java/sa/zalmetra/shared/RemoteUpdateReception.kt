/*
 * Keeps whether the cashier allows companion updates, as last reported by /control, in the
 * "cashier-update-policy" preferences that CompanionUpdatesControl listens to. The value is
 * written only when it changes, so a poll that repeats it wakes no listener.
 */
package sa.zalmetra.shared

import android.content.Context

object RemoteUpdateReception {
    private fun preferences(context: Context) =
        context.getSharedPreferences("cashier-update-policy", Context.MODE_PRIVATE)

    fun receive(context: Context, allowed: Boolean) {
        if (allowed(context) != allowed) {
            preferences(context).edit().putBoolean("allowed", allowed).apply()
        }
    }

    fun allowed(context: Context): Boolean = preferences(context).getBoolean("allowed", false)
}
