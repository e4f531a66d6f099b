/*
 * Shows a rotating promotional slideshow that replaces the current slide with the next every eight
 * seconds and crossfades between them. Each slide pairs a JSON record with a version number; the
 * record's id and that version fetch the photo from the client. Under the photo, a caption row can
 * show the promotion's names, its price, or both. The slide index lives in composition state and
 * is reset whenever a new slide list arrives.
 */
package sa.zalmetra.menu

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import java.math.BigDecimal
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The list of slides drives everything. showName and showPrice each switch one part of the
 * caption, and bilingual is passed unchanged to promotionNames to choose which names are listed.
 */
@Composable
fun PromotionPane(
    client: MenuClient,
    slides: List<Pair<JSONObject, Int>>,
    showPrice: Boolean,
    showName: Boolean = true,
    bilingual: Boolean = false,
) {
    // An empty list draws nothing and starts no timer, which also keeps the modulo below from
    // dividing by zero.
    if (slides.isEmpty()) return
    // Keyed on slides, so a new list starts again from the first slide.
    var index by remember(slides) { mutableIntStateOf(0) }
    // Advance to the next slide every 8 seconds, wrapping around.
    LaunchedEffect(slides) {
        // The first wait comes before the loop so the opening slide also stays for a full
        // interval; with 3 slides the index runs 0, 1, 2, then (2 + 1) % 3 = 0.
        delay(8_000)
        while (true) {
            index = (index + 1) % slides.size
            delay(8_000)
        }
    }
    val context = LocalContext.current
    // The clamp keeps the lookup within 0..lastIndex even if the index and the list briefly
    // disagree in size.
    val slide = slides[index.coerceIn(0, slides.lastIndex)]
    // Crossfade animates only when the chosen pair changes, so a single-slide list never fades.
    // Inside the lambda, the pair is split into the record and the photo version.
    Crossfade(slide, modifier = Modifier.fillMaxSize(), label = "promo") { (json, version) ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceContainerLowest, RoundedCornerShape(20.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val file = client.photo(json.getString("id"), version)
            // Adding the file's modification time to the memory cache key means a file rewritten
            // at the same path gets a new key and is decoded again.
            AsyncImage(
                model = ImageRequest.Builder(context).data(file).memoryCacheKey(file.path + file.lastModified()).build(),
                contentDescription = json.displayName(),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentScale = ContentScale.Fit,
            )
            // Without a caption, the image's weight(1f) gives it the whole height.
            if (showName || showPrice) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("promo-caption")
                        .background(MaterialTheme.colorScheme.surfaceContainerLow, RoundedCornerShape(12.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (showName) {
                        // A non-filling weight lets the names shrink and ellipsize so the price
                        // beside them keeps its room.
                        Column(
                            modifier = Modifier.weight(1f, fill = false).testTag("promo-name"),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Only the first name is large and bold; any further names are smaller
                            // and normal weight.
                            json.promotionNames(bilingual).forEachIndexed { i, name ->
                                Text(
                                    name,
                                    style = if (i == 0) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium,
                                    fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Normal,
                                    textAlign = TextAlign.Center,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    if (showPrice) {
                        // The price is read as a whole number of hundredths, so 1250 shows as
                        // 12.50; getLong throws if the field is missing.
                        Text(
                            BigDecimal(json.getLong("price")).movePointLeft(2).toPlainString() + " \u20c1",
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
