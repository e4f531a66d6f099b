/*
 * Delegates directly to the menu client for its current control state.
 */
package sa.zalmetra.display

import sa.zalmetra.menu.MenuClient

fun loadControlState(client: MenuClient) = client.controlState()
