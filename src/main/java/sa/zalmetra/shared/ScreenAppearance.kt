/*
 * An appearance that the cashier sends in /control to restyle the screen. Its JSON holds colours
 * as "#RRGGBB" text: "primary" and "background" are required, "header" is optional, "dark"
 * chooses a dark scheme, and "style" is "default" or "android15". decode returns null for
 * anything it does not accept, so a bad row is never cached or applied.
 */
package sa.zalmetra.shared

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import org.json.JSONObject

data class ScreenAppearance(val colors: ColorScheme, val header: Color?, val style: String) {
    companion object {
        private val styles = setOf("default", "android15")

        fun decode(json: JSONObject): ScreenAppearance? {
            val style = json.optString("style", "default").takeIf { it in styles } ?: return null
            val primary = color(json, "primary") ?: return null
            val background = color(json, "background") ?: return null
            val header = if (json.has("header")) color(json, "header") ?: return null else null
            // Text on each colour is dark or white by its luminance, so it stays readable.
            val onPrimary = readableOn(primary)
            val onBackground = readableOn(background)
            val colors = if (json.optBoolean("dark")) {
                darkColorScheme(
                    primary = primary, onPrimary = onPrimary,
                    background = background, onBackground = onBackground,
                    surface = background, onSurface = onBackground,
                )
            } else {
                lightColorScheme(
                    primary = primary, onPrimary = onPrimary,
                    background = background, onBackground = onBackground,
                    surface = background, onSurface = onBackground,
                )
            }
            return ScreenAppearance(colors, header, style)
        }

        private fun color(json: JSONObject, key: String): Color? =
            json.optString(key).takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
                ?.let { Color(0xFF000000 or it.drop(1).toLong(16)) }

        private fun readableOn(color: Color) = if (color.luminance() > 0.5f) Color(0xFF172126) else Color.White
    }
}
