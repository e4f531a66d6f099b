/*
 * Builds display names from a JSON object's name and nameEn fields; optString reads missing fields
 * as empty strings.
 */
package sa.zalmetra.menu

import org.json.JSONObject
import sa.zalmetra.shared.localizedName

/**
 * localizedName picks between the Arabic-field and English-field names.
 */
fun JSONObject.displayName(): String =
    localizedName(optString("name"), optString("nameEn"))

/**
 * Bilingual mode lists both trimmed names without blanks or duplicates;
 * otherwise only the display name for the active language.
 */
fun JSONObject.promotionNames(bilingual: Boolean): List<String> =
    if (!bilingual) listOf(displayName())
    else listOf(
        optString("name").trim(),
        optString("nameEn").trim()
    ).filter { it.isNotEmpty() }.distinct()
