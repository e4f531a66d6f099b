/*
 * One order number shown on a board, with an optional tag that defaults to empty.
 * Keeps rows whose status matches, in input order, as tickets; getInt throws if a kept row lacks a
 * number.
 */
package sa.zalmetra.menu

import org.json.JSONObject

data class BoardTicket(
    val number: Int,
    val tag: String = "",
)

fun boardTickets(rows: List<JSONObject>, status: String): List<BoardTicket> {
    return rows
        .filter { it.optString("status") == status }
        .map { BoardTicket(it.getInt("number"), it.optString("tag")) }
}
