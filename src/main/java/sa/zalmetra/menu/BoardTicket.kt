/*
 * One order number shown on a board, with an optional tag that defaults to empty.
 */
package sa.zalmetra.menu

data class BoardTicket(
    val number: Int,
    val tag: String = "",
)
