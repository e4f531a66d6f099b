/*
 * Decides whether a cart snapshot gained items over the previous one by comparing summed
 * quantities per key, and only within the same session.
 */
package sa.zalmetra.menu

import org.json.JSONObject

private fun JSONObject?.quantitiesByKey(): Map<String, Long> {
    val items = this?.optJSONArray("items") ?: return emptyMap()
    val quantities = LinkedHashMap<String, Long>()
    for (i in 0 until items.length()) {
        val item = items.optJSONObject(i) ?: continue
        // Items with a blank key are grouped by their id instead.
        val key = item.optString("key").ifBlank { item.optString("id") }
        quantities[key] = (quantities[key] ?: 0L) +
            item.optLong("quantityMilli").coerceAtLeast(0L)
    }
    return quantities
}

fun cashierCartHasAddedItem(previous: JSONObject?, next: JSONObject?): Boolean {
    // On a different session the baseline is empty, so any positive quantity counts; for example,
    // 1000 under a new session gives true.
    val beforeQuantities = if (previous?.optString("session") == next?.optString("session")) {
        previous.quantitiesByKey()
    } else {
        emptyMap()
    }
    val afterQuantities = next.quantitiesByKey()
    if (afterQuantities.isEmpty()) return false

    // Only increases count, so removals or lower quantities alone give false.
    return afterQuantities.any { (key, quantity) ->
        quantity > (beforeQuantities[key] ?: 0L)
    }
}
