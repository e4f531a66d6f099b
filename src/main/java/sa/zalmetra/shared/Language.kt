/*
 * Translates Arabic source strings into English when AppLanguage.english is set, fills in numbered
 * placeholders, and offers a button that toggles the language.
 */
package sa.zalmetra.shared

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val placeholderPattern = Regex("""\{(\d+)\}""")

fun tr(key: String, vararg arguments: Any): String = trInLanguage(AppLanguage.english, key, *arguments)

/**
 * The Arabic key is the text itself, and the English lookup falls back to it when no entry exists.
 * Placeholder {n} takes argument n, so "{0} of {2}" with the single argument "a" gives "a of {2}".
 */
fun trInLanguage(english: Boolean, key: String, vararg arguments: Any): String {
    val source = if (english) englishStrings[key] ?: key else key
    if (arguments.isEmpty()) return source
    return placeholderPattern.replace(source) { match ->
        arguments.getOrNull(match.groupValues[1].toInt())?.toString() ?: match.value
    }
}

fun localizedName(arabic: String, english: String?): String =
    if (AppLanguage.english) english?.takeIf { it.isNotBlank() } ?: arabic else arabic

@Composable
fun LanguageButton() {
    val context = LocalContext.current
    TextButton({ AppLanguage.toggle(context) }) {
        Text(if (AppLanguage.english) "العربية" else "English")
    }
}
