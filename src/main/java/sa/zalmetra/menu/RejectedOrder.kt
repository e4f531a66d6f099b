/*
 * Private exception carrying only a message, usable only within this file.
 */
package sa.zalmetra.menu

private class RejectedOrder(message: String) : Exception(message)
