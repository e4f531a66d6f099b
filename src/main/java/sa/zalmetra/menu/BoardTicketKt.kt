/*
 * Keeps rows whose status matches, in input order, as tickets; getInt throws if a kept row lacks a
 * number.
 */
@file:JvmName("BoardTicketKt")

package sa.zalmetra.menu

import org.json.JSONObject

fun boardTickets(rows: List<JSONObject>, status: String): List<BoardTicket> {
    return rows
        .filter { it.optString("status") == status }
        .map { BoardTicket(it.getInt("number"), it.optString("tag")) }
}
