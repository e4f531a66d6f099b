/*
 * Pairs through the client, always passing "STATUS" as the third argument.
 */
package sa.zalmetra.display

import sa.zalmetra.menu.MenuClient

fun pairRemote(client: MenuClient, host: String, code: String) = client.pair(host, code, "STATUS")
