/*
 * Manages four fixed service types, each stored in a JSON object under its id with an optional
 * custom name and an enabled flag. read accepts any input and falls back to defaults. validate is
 * strict, then rebuilds the text through read and encode.
 */
package sa.zalmetra.shared

import org.json.JSONObject

object ServiceTypes {
    val ids = listOf("DINE_IN", "TAKEAWAY", "DELIVERY", "DRIVE_THRU")

    data class Choice(val id: String, val customName: String, val enabled: Boolean) {
        // A blank customName falls back to the translated default name.
        val label get() = customName.ifBlank { tr(defaultName(id)) }
    }

    fun defaultName(id: String) = when (id) {
        "DINE_IN" -> "محلي"
        "TAKEAWAY" -> "سفري"
        "DRIVE_THRU" -> "درايف ثرو"
        "DELIVERY" -> "توصيل"
        else -> id
    }

    fun defaultEnglish(id: String) = when (id) {
        "DINE_IN" -> "Dine in"
        "TAKEAWAY" -> "Takeaway"
        "DRIVE_THRU" -> "Drive thru"
        "DELIVERY" -> "Delivery"
        else -> id
    }

    fun read(json: String): List<Choice> {
        // Blank or malformed text becomes an empty object, so every type gets defaults.
        val values = runCatching { JSONObject(json.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        return ids.map { id ->
            val item = values.optJSONObject(id)
            // Names are trimmed and cut to 30 characters; DINE_IN and TAKEAWAY are always enabled,
            // while the others need enabled set to true.
            Choice(id, item?.optString("name")?.trim().orEmpty().take(30),
                id in ids.take(2) || item?.optBoolean("enabled") == true)
        }
    }

    fun validate(json: String): String {
        // Unlike read, malformed text throws JSONException here.
        val values = JSONObject(json.ifBlank { "{}" })
        values.keys().asSequence().forEach { key ->
            require(key in ids) { tr("نوع الطلب غير صحيح") }
        }
        ids.forEach { id ->
            val item = values.optJSONObject(id) ?: return@forEach
            val custom = item.optString("name").trim()
            require(custom.length <= 30 && custom.none(Char::isISOControl)) {
                tr("تسمية نوع الطلب لا تتجاوز 30 حرفًا وفي سطر واحد")
            }
            // A missing enabled flag counts as true, so only an explicit false fails for the first
            // two types.
            require(id !in ids.take(2) || item.optBoolean("enabled", true)) {
                tr("لا يمكن تعطيل نوع الطلب الأساسي")
            }
        }
        // The result always holds all four ids, with names trimmed.
        return encode(read(values.toString()))
    }

    fun encode(choices: List<Choice>) = JSONObject().also { json ->
        choices.forEach { json.put(it.id, JSONObject().put("name", it.customName.trim())
            .put("enabled", it.enabled)) }
    }.toString()
}
