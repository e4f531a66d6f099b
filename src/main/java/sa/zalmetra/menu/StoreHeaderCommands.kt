/*
 * Applies a header-visibility command from a control message once per command id, storing the id
 * and the visibility.
 */
package sa.zalmetra.menu

import android.content.SharedPreferences
import org.json.JSONObject

fun receiveStoreHeaderCommand(prefs: SharedPreferences, control: JSONObject): Boolean? {
    val command = control.optJSONObject("boardHeader") ?: return null
    val id = command.optString("command")
    // A repeated id returns null; a blank id keeps the stored visibility.
    if (prefs.getString("cashier_header_command", null) == id) return null
    val visible = if (id.isBlank()) prefs.getBoolean("show_store_header", true) else command.optBoolean("visible", true)
    prefs.edit().putString("cashier_header_command", id).putBoolean("show_store_header", visible).apply()
    return visible
}
