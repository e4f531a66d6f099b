/*
 * Converts product option groups and their choices between JSON text and ProductOptionGroup lists,
 * checks their limits, and resolves a customer's chosen ids against them. decode reads what encode
 * writes, though encode can leave out cost. select checks a selection and returns the chosen
 * ProductChoice objects. key turns a product id and chosen ids into one string, and keyIds gets
 * the ids back from it.
 */
package sa.zalmetra.shared

import org.json.JSONArray
import org.json.JSONObject

object ProductOptions {
    /**
     * && binds tighter than ||, so this is true when any group is required, or when openOptional
     * is set and there is at least one group; an empty list always gives false.
     */
    fun shouldPrompt(
        groups: List<ProductOptionGroup>,
        openOptional: Boolean
    ) = groups.any { it.required } || openOptional && groups.isNotEmpty()

    /**
     * Throws JSONException on malformed text or a missing id, name, choices or price; a missing
     * nameEn becomes "", required and multiple become false, and cost becomes 0.
     */
    fun decode(raw: String): List<ProductOptionGroup> {
        val groups = JSONArray(raw)
        return (0 until groups.length()).mapNotNull { g ->
            val group = groups.getJSONObject(g)
            val choicesJson = group.getJSONArray("choices")
            ProductOptionGroup(
                id = group.getString("id"),
                name = group.getString("name"),
                nameEn = group.optString("nameEn"),
                required = group.optBoolean("required"),
                multiple = group.optBoolean("multiple"),
                choices = (0 until choicesJson.length()).mapNotNull { c ->
                    val choice = choicesJson.getJSONObject(c)
                    ProductChoice(
                        id = choice.getString("id"),
                        name = choice.getString("name"),
                        nameEn = choice.optString("nameEn"),
                        price = choice.getLong("price"),
                        cost = choice.optLong("cost")
                    )
                }
            )
        }
    }

    /**
     * Names are trimmed but ids are not; with includeCost false the cost key is left out, so
     * decoding that output gives cost 0.
     */
    fun encode(
        groups: List<ProductOptionGroup>,
        includeCost: Boolean = true
    ): String = JSONArray(groups.map { group ->
        JSONObject()
            .put("id", group.id)
            .put("name", group.name.trim())
            .put("nameEn", group.nameEn.trim())
            .put("required", group.required)
            .put("multiple", group.multiple)
            .put("choices", JSONArray(group.choices.map { choice ->
                JSONObject()
                    .put("id", choice.id)
                    .put("name", choice.name.trim())
                    .put("nameEn", choice.nameEn.trim())
                    .put("price", choice.price)
                    .also {
                        if (includeCost) it.put("cost", choice.cost)
                    }
            }))
    }).toString()

    /**
     * Each failed require throws IllegalArgumentException; at most 12 groups of 1..20 choices
     * allows up to 240 choices.
     */
    fun validate(groups: List<ProductOptionGroup>) {
        require(groups.size <= 12) { tr("الحد الأقصى 12 مجموعة خيارات") }
        // Group and choice ids share one namespace, so a group id equal to any choice id fails the
        // uniqueness check.
        val ids = groups.map { it.id } + groups.flatMap { g -> g.choices.map { it.id } }
        // The pattern allows no ',' or '~', which keeps key and keyIds able to split ids back out.
        require(ids.distinct().size == ids.size && ids.all { it.matches(Regex("[a-zA-Z0-9_-]{1,64}")) })
        groups.forEach { g ->
            require(g.name.isNotBlank() && g.name.length <= 80 && g.nameEn.length <= 80 && g.choices.size in 1..20) {
                tr("أكمل اسم المجموعة وأضف خيارًا واحدًا على الأقل")
            }
            g.choices.forEach { c ->
                require(c.name.isNotBlank() && c.name.length <= 80 && c.nameEn.length <= 80 &&
                    c.price in 0..100_000_000 && c.cost in 0..100_000_000) {
                    tr("راجع أسماء الخيارات وأسعارها")
                }
            }
        }
    }

    fun select(
        groups: List<ProductOptionGroup>,
        ids: List<String>
    ): List<ProductChoice> {
        // A repeated id fails here before any group rules are checked.
        require(ids.distinct().size == ids.size)
        val choices = groups.flatMap { it.choices }
        ids.forEach { id ->
            require(choices.any { it.id == id }) { tr("تغيرت خيارات الصنف؛ أعد اختياره") }
        }
        // Example: a group with multiple false and two of its choice ids selected fails the second
        // check; a required group with none fails the first.
        groups.forEach { g ->
            val chosen = g.choices.count { it.id in ids }
            require(!g.required || chosen > 0) { tr("اختر من {0}", g.label) }
            require(g.multiple || chosen <= 1) { tr("اختر خيارًا واحدًا من {0}", g.label) }
        }
        // The result follows group and choice order, not the order of ids.
        return choices.filter { it.id in ids }
    }

    fun ids(array: JSONArray?): List<String> = array?.let {
        (0 until it.length()).map(it::getString)
    }.orEmpty()

    // Choice ids follow '~', sorted so the same selection always yields the same key.
    fun key(productId: String, ids: List<String>): String =
        productId + if (ids.isEmpty()) "" else "~" + ids.sorted().joinToString(",")

    /**
     * "p1~b,a" gives [b, a]; a key without '~' gives "", which splits to [""] and is filtered to
     * an empty list.
     */
    fun keyIds(key: String): List<String> = key.substringAfter('~', "")
        .split(',').filter { it.isNotBlank() }

    /**
     * The English name is used only when english is set and nameEn is not blank.
     */
    fun summary(choices: List<ProductChoice>, english: Boolean = AppLanguage.english): String =
        choices.joinToString(" • ") { if (english && it.nameEn.isNotBlank()) it.nameEn else it.name }
}
