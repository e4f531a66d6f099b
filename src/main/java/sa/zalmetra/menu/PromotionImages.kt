/*
 * Selects promotion slides as (product, image index) pairs: promotionSlides walks products flagged
 * promo and keeps each index from promotionImageIndices that the exists callback accepts.
 */
package sa.zalmetra.menu

import org.json.JSONArray
import org.json.JSONObject

fun promotionImageIndices(product: JSONObject): List<Int> {
    val images = product.optInt("images").coerceIn(0, 6)
    // Without the key, only image 0 is used; with an image count of 3, indices [2, 5, 2, -1] yield
    // [2].
    if (!product.has("promoImageIndices")) return if (images > 0) listOf(0) else emptyList()
    val values = product.optJSONArray("promoImageIndices") ?: return emptyList()
    return (0 until values.length())
        .map { values.optInt(it, -1) }
        .filter { it in 0 until images }
        .distinct()
}

fun promotionSlides(products: JSONArray?, exists: (String, Int) -> Boolean): List<Pair<JSONObject, Int>> {
    val values = products ?: return emptyList()
    return (0 until values.length()).flatMap { index ->
        val product = values.getJSONObject(index)
        if (!product.optBoolean("promo")) return@flatMap emptyList()
        promotionImageIndices(product)
            .filter { exists(product.getString("id"), it) }
            .map { product to it }
    }
}
