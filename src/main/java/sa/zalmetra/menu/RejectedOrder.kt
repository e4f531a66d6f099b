/*
 * Thrown by MenuClient when the cashier answers a request with an error; the message is the
 * cashier's own.
 */
package sa.zalmetra.menu

class RejectedOrder(message: String) : Exception(message)
