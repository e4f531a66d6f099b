/*
 * Holds the two texts a board shows for order states.
 */
package sa.zalmetra.menu

data class BoardStatusLabels(val preparing: String, val ready: String)
