/*
 * Holds the two texts a board shows for order states.
 * Builds board status labels from optional JSON: each trimmed non-blank text is used, and
 * otherwise the tr-wrapped default.
 */
package sa.zalmetra.menu

import org.json.JSONObject
import sa.zalmetra.shared.tr

data class BoardStatusLabels(val preparing: String, val ready: String)

fun boardStatusLabels(labels: JSONObject?): BoardStatusLabels {
    return BoardStatusLabels(
        preparing = labels?.optString("preparing")?.trim()?.takeIf { it.isNotEmpty() } ?: tr("قيد التحضير"),
        ready = labels?.optString("ready")?.trim()?.takeIf { it.isNotEmpty() } ?: tr("جاهز للاستلام"),
    )
}
