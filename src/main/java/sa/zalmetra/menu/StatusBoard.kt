/*
 * Draws a full-screen order board with an optional store header, a preparing column, a ready
 * column and an optional side panel. StatusBoard keeps a per-number count of the ready tickets
 * between changes to that list, and chimes when any count grows. BoardColumn sizes a tile grid
 * from the space it is given, the font scale and the digit count of the longest number, and when
 * the tickets do not fit it pages through them every eight seconds. DisplayHeaderVisibilityControl
 * is a separate settings row: an inverted switch for the showHeader flag.
 */
package sa.zalmetra.menu

import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import java.io.File
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr

/** Waiting list vs. ready for pickup. [connected] == false shows a warning in the header. */
@Composable
fun StatusBoard(
    shopName: String,
    barColor: Color,
    preparing: List<BoardTicket>,
    ready: List<BoardTicket>,
    connected: Boolean?,
    logo: File? = null,
    /** Optional extras shown beside the order lists. */
    sidePanel: (@Composable () -> Unit)? = null,
    /** Width split between the order lists and the side panel: "ORDERS" (panel weight 1,
     *  lists limited to two tiles per row), "EQUAL" (panel weight 2), "PROMO" (panel weight 4). */
    split: String = "ORDERS",
    /** Play a chime when a new order number reaches the ready column. */
    sound: Boolean = true,
    /** Use a ToneGenerator tone instead of the notification ringtone. */
    mediaTone: Boolean = false,
    preparingLabel: String = tr("قيد التحضير"),
    readyLabel: String = tr("جاهز للاستلام"),
    /** Shows the store header bar. */
    showHeader: Boolean = true,
) {
    val ctx = LocalContext.current
    // Seeded from the ready list of the first composition, so tickets already ready when the board
    // appears never trigger a chime.
    val announced = remember { mutableStateOf(counts(ready)) }
    // Keyed on the ready list, so the effect restarts whenever the list passed in differs by
    // equality from the previous one.
    LaunchedEffect(ready) {
        val now = counts(ready)
        val before = announced.value
        // A chime is due only when some number's count grew. With before {12:1} and now {12:2,
        // 15:1}, both 12 and 15 qualify. A number that only left the list, such as now {} against
        // before {12:1}, does not.
        val fresh = now.any { (num, n) -> n > (before[num] ?: 0) }
        // runCatching keeps a failure from either audio API from escaping the effect. The baseline
        // is updated below either way.
        if (sound && fresh) runCatching {
            if (!mediaTone) {
                // default notification sound
                RingtoneManager.getRingtone(
                    ctx,
                    RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                    )
                )?.play()
            } else {
                // short tone on the music stream
                val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
                // The delay keeps the generator alive past the 900 ms tone before it is released.
                tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900)
                try { delay(1200) } finally { tg.release() }
            }
        }
        // Stored after every change, not only after a chime, so the next comparison is always
        // against the last list seen.
        announced.value = now
    }
    // safeDrawingPadding keeps the header and the lists out of the system bars and display
    // cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .safeDrawingPadding()
    ) {
        if (showHeader) {
            // Header bar in the store color with the name and logo.
            Row(
                Modifier.fillMaxWidth().background(barColor).padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The logo is skipped entirely when the file is missing, and so is its spacer, so
                // the name then starts at the left padding.
                if (logo != null && logo.exists()) {
                    // The logo sits on a white rounded background.
                    Box(
                        Modifier.size(72.dp).background(Color.White, RoundedCornerShape(14.dp)).padding(6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Adding lastModified to the memory-cache key means a logo file replaced
                        // at the same path is decoded again instead of reusing the cached image.
                        AsyncImage(
                            model = ImageRequest.Builder(ctx)
                                .data(logo)
                                .memoryCacheKey(logo.path + logo.lastModified())
                                .build(),
                            contentDescription = shopName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                }
                // Text contrast follows the bar colour. A white bar (luminance 1.0) gets the dark
                // text, and a dark bar such as black (0.0) gets white.
                val textColor = if (barColor.luminance() > 0.5f) Color(0xFF172126) else Color.White
                Text(
                    shopName.ifBlank { tr("حالة الطلبات") },
                    Modifier.weight(1f), color = textColor,
                    fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.headlineMedium,
                )
                // Only an explicit false shows the warning. A null connection state shows nothing.
                if (connected == false) Text(tr("غير متصل بالكاشير"), color = textColor)
            }
        }

        Row(
            Modifier.fillMaxSize().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The connection-lost icon moves to this column only when the header is hidden, so the
            // warning stays visible without the header bar.
            BoardColumn(
                title = preparingLabel, numbers = preparing,
                tile = MaterialTheme.colorScheme.surfaceVariant,
                text = MaterialTheme.colorScheme.onSurfaceVariant,
                titleColor = MaterialTheme.colorScheme.onSurface,
                // The "ORDERS" split keeps at most two tiles per row; other splits
                // pack as many tiles per row as fit.
                pairedColumns = split == "ORDERS",
                modifier = Modifier.weight(1f),
                offline = !showHeader && connected == false,
            )
            // The ready column uses fixed green colours instead of theme colours, and never shows
            // the offline icon.
            BoardColumn(
                title = readyLabel, numbers = ready,
                tile = Color(0xFFD9F5DF), text = Color(0xFF124C28),
                titleColor = Color(0xFF278449),
                pairedColumns = split == "ORDERS",
                modifier = Modifier.weight(1f),
            )
            // With no side panel, the two lists split the row equally, whatever the split value.
            if (sidePanel != null) {
                // With the lists at weight 1 each, "EQUAL" gives the panel half the row (2 of 4),
                // "PROMO" two thirds (4 of 6), and "ORDERS" or any other value one third.
                val weight = when {
                    split == "EQUAL" -> 2f
                    split == "PROMO" -> 4f
                    else -> 1f
                }
                Box(Modifier.weight(weight).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    sidePanel()
                }
            }
        }
    }
}

/** {number -> count} for the newly-ready detection. */
private fun counts(list: List<BoardTicket>): Map<Int, Int> =
    list.groupingBy { it.number }.eachCount()

/**
 * Renders one titled, bordered list. Its grid is rebuilt from its constraints on every
 * composition, and it cycles pages on a timer when the tickets do not fit.
 */
@Composable
private fun BoardColumn(
    title: String,
    numbers: List<BoardTicket>,
    tile: Color,
    text: Color,
    titleColor: Color,
    modifier: Modifier,
    /** Limits the list to at most two tiles per row. */
    pairedColumns: Boolean = false,
    /** Shows a connection-lost icon beside the title. */
    offline: Boolean = false,
) {
    Column(
        modifier.fillMaxHeight().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
    ) {
        // Centered title with an optional offline icon.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title, Modifier.weight(1f), color = titleColor,
                fontSize = 21.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                maxLines = 2,
            )
            if (offline) {
                // Connection-lost marker.
                Icon(
                    Icons.Outlined.WifiOff,
                    contentDescription = tr("غير متصل بالكاشير"),
                    modifier = Modifier.size(24.dp).testTag("display-connection-lost"),
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
        // Tiles are sized from the available space; a list that does not fit pages.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val fontScale = LocalDensity.current.fontScale
            // This counts the characters of the longest number. An empty list counts as 1.
            val longest = numbers.maxOfOrNull { it.number.toString().length } ?: 1
            // For a longest number of 4 digits at font scale 1, 4*15+12 = 72 is raised to the 76
            // floor. A 6-digit number gives 102.
            val cardWidthDp = max(76f, longest * 15f * fontScale + 12f)
            // A 400 dp wide area with 76 dp cards gives 5 columns. A width narrower than one card
            // still yields 1.
            var columnCount = (maxWidth.value / cardWidthDp).toInt().coerceAtLeast(1)

            if (pairedColumns) {
                // At most two tiles per row.
                columnCount = minOf(2, columnCount)
            }

            val hasTags = numbers.any { it.tag.isNotBlank() }
            // The taller card height applies to the whole list as soon as any ticket carries a
            // tag.
            val cardHeightDp = (if (hasTags) 82f else 62f) * fontScale
            // For 500 dp of height, untagged tickets at scale 1 get 500/62 = 8 rows. With 5
            // columns that makes 40 tickets per page.
            val rowsPerPage = (maxHeight.value / cardHeightDp).toInt().coerceAtLeast(1)
            val perPage = columnCount * rowsPerPage
            // Pages are sized from the columns and rows that fit.
            val pages = ((numbers.size + perPage - 1) / perPage).coerceAtLeast(1)
            // Cycle through the pages while there is more than one.
            var page by remember(pages) { mutableIntStateOf(0) }
            // The effect restarts when the page count changes and stops when the column leaves
            // composition. A single page starts no loop.
            LaunchedEffect(pages) {
                if (pages <= 1) return@LaunchedEffect
                while (true) {
                    delay(8_000L)
                    // The modulo wraps the last page back to the first.
                    page = (page + 1) % pages
                }
            }
            // The last page can hold fewer tickets than perPage, and an empty list yields an empty
            // page.
            val pageNumbers = numbers.drop(page * perPage).take(perPage)

            // Without paired columns, a short page is spread over fewer columns
            // so the tiles get wider.
            val pageCols = if (!pairedColumns) {
                // A short page fills rows before columns. With 8 rows, 5 columns and 10 tickets,
                // ceil(10/8) = 2 columns are used. An empty page still gets 1.
                minOf(columnCount, ceil(pageNumbers.size.toDouble() / rowsPerPage).toInt().coerceAtLeast(1))
            } else columnCount
            // Continuing the example, 10 tickets over 2 columns take 5 rows. An empty page counts
            // as 1 row, which keeps the height division below safe.
            val rowsThisPage = ceil(pageNumbers.size.toDouble() / pageCols).toInt().coerceAtLeast(1)
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The page counter appears only when paging is active. Its test tag includes the
                // column title so the two columns can be told apart.
                if (pages > 1) Text(
                    "${page + 1} / $pages",
                    Modifier.align(Alignment.CenterHorizontally).testTag("board-page-$title"),
                    style = MaterialTheme.typography.labelSmall,
                )
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // The height is shared by the rows less the 6 dp gaps, and capped at 110. For
                    // 480 dp and 5 rows: (480 − 4·6)/5 = 91.2.
                    val cellH = min(110f, (maxHeight.value - (rowsThisPage - 1) * 6f) / rowsThisPage)
                        .coerceAtLeast(1f)
                    // For 380 dp and 2 columns: (380 − 6)/2 = 187 dp per tile.
                    val cellW = (maxWidth.value - (pageCols - 1) * 6f) / pageCols
                    val tagH = if (pageNumbers.any { it.tag.isNotBlank() }) 23f * fontScale else 0f
                    // Room is reserved for the tag line only when this page has a tagged ticket,
                    // so untagged pages get larger numbers.
                    val fitH = ((cellH - tagH - 8f) / (1.3f * fontScale))
                    val fitW = (cellW - 12f) / (longest * 0.68f * fontScale)
                    // The number size fits both the tile height and width, between 12 and 44.
                    val numberDp = max(min(44f, min(fitH, fitW)), 12f)
                    // chunked leaves the last row short when the page does not divide evenly by
                    // pageCols.
                    val chunks = pageNumbers.chunked(pageCols)
                    Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        chunks.forEach { rowItems ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Every tile in a row has weight 1 and the same height, cellH, so
                                // the grid stays uniform regardless of its content.
                                rowItems.forEach { t ->
                                    Column(
                                        Modifier
                                            .weight(1f)
                                            .height(cellH.dp)
                                            .background(tile, RoundedCornerShape(12.dp)),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text(
                                            t.number.toString(),
                                            color = text,
                                            fontSize = numberDp.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                        )
                                        // The tag line is drawn only for tickets that carry a tag.
                                        // Untagged tiles on the same page keep the same height.
                                        if (t.tag.isNotBlank()) Text(
                                            tr("مناوبة {0}", t.tag),
                                            color = text,
                                            maxLines = 1,
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                }
                                // Empty cells keep a short last row at the same tile width.
                                repeat(pageCols - rowItems.size) {
                                    // One weighted spacer per missing tile keeps the total weight
                                    // equal to pageCols. This gives the short last row the same
                                    // tile width as the full rows above it.
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Switch that hides the store header on the status board. */
@Composable
fun DisplayHeaderVisibilityControl(
    showHeader: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The switch is inverted relative to the flag. With the header shown it is off, and turning it
    // on calls onChange(false).
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The English label is used when AppLanguage.english is true, otherwise the Arabic label.
        // This text does not go through tr.
        Text(
            if (AppLanguage.english) {
                "Hide store header"
            } else {
                "إخفاء شريط المتجر"
            },
            Modifier.weight(1f),
        )
        Switch(
            checked = !showHeader,
            onCheckedChange = { onChange(!it) },
            modifier = Modifier.testTag("display-hide-header"),
        )
    }
}
