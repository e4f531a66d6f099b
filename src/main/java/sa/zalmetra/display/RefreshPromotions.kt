/*
 * Calls the client's refresh, choosing items whose promo flag is true (absent reads as false).
 */
package sa.zalmetra.display

import sa.zalmetra.menu.MenuClient
import sa.zalmetra.menu.promotionImageIndices

fun refreshPromotions(client: MenuClient) = client.refresh({ it.optBoolean("promo") }, imageIndices = { snapshot -> promotionImageIndices(snapshot) })
